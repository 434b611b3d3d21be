/*
 * Holds the row id shared by every stored entity, used by DAOs for id lookups.
 */
package com.mirotra.dal.dao.entity;

/**
 * holds id
 */
public abstract class BaseEntity {
    protected long id;

    protected BaseEntity(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
