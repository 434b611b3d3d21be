/*
 * Lists the two rule actions; their constant names are what rules store in the action column.
 */
package com.mirotra.dal.dao.entity;

public enum RuleAction {
    Block, Allow
}
