/*
 * Indexes notification rules by package for quick lookup. reload rebuilds the whole map from the
 * repository, splitting each package's rules into exact and wildcard lists and moving Block rules
 * to the front of each. findRule then searches the exact list before the wildcard list and returns
 * the first rule whose matchesRule accepts the title and message. Both methods take the same lock,
 * so a lookup through findRule never sees a half-built map.
 */
package com.mirotra.model.service;

import com.mirotra.dal.NotificationRepository;
import com.mirotra.dal.dao.entity.NotificationRule;
import com.mirotra.dal.dao.entity.RuleAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class NotificationRuleIndex {
    private final Object lock = new Object();
    HashMap<String, RuleGroup> rulesByPackage;

    static class RuleGroup {
        List<NotificationRule> exactRules;
        List<NotificationRule> wildcardRules;
    }

    NotificationRuleIndex(NotificationRepository repo) {
        reload(repo);
    }

    /**
     * Returns the first match in list order, so the order set by sortBlockFirst decides which rule
     * wins; gives null when none match.
     */
    private NotificationRule findMatchingRule(List<NotificationRule> rules, String title, String message) {
        for (NotificationRule rule : rules) {
            if (rule.matchesRule(title, message)) {
                return rule;
            }
        }

        return null;
    }

    /**
     * Block rules move ahead of the rest; Collections.sort is stable, so two rules with the same
     * action keep the order the repository gave.
     */
    private void sortBlockFirst(List<NotificationRule> rules) {
        Collections.sort(rules, new Comparator<NotificationRule>() {
            @Override
            public int compare(NotificationRule a, NotificationRule b) {
                if (a.getAction() == b.getAction()) {
                    return 0;
                } else if (a.getAction() == RuleAction.Block) {
                    return -1;
                }
                return 1;
            }
        });
    }

    private void indexPackage(NotificationRepository repo, String pkg) {
        List<NotificationRule> rules = repo.getRulesFor(pkg);
        RuleGroup group = new RuleGroup();
        group.wildcardRules = new ArrayList<>(2);
        group.exactRules = new ArrayList<>(rules.size());
        repo.splitByWildcard(rules, group.wildcardRules, group.exactRules);
        sortBlockFirst(group.wildcardRules);
        sortBlockFirst(group.exactRules);
        rulesByPackage.put(pkg, group);
    }

    /**
     * exactRules are searched before wildcardRules, and within each list a Block rule wins. Packages
     * without rules yield null.
     */
    NotificationRule findRule(String packageName, String title, String message) {
        synchronized (lock) {
            RuleGroup group = rulesByPackage.get(packageName);
            if (group == null){
                return null;
            }

            NotificationRule matchingRule = findMatchingRule(group.exactRules, title, message);
            if (matchingRule != null) {
                return matchingRule;
            }
            return findMatchingRule(group.wildcardRules, title, message);
        }
    }

    void reload(NotificationRepository repo) {
        synchronized (lock) {
            List<String> packages = repo.getPackages();
            // A fresh map replaces the old one, so packages that getPackages no longer returns
            // lose their rules.
            rulesByPackage = new HashMap<>();
            for (String pkg : packages) {
                indexPackage(repo, pkg);
            }
        }
    }
}
