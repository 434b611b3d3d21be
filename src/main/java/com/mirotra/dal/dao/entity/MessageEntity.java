package com.mirotra.dal.dao.entity;

/**
 * holds id, package name, message and title fields
 * put those into ContentValues of putXXX() methods
 */
public class MessageEntity extends BaseEntity {
    private final String packageName;
    private final String title;
    private final String message;

    public MessageEntity(long id, String packageName, String title, String message) {
        super(id);
        this.packageName = packageName;
        // Null title and message become empty strings so matching and wildcard checks can call
        // methods on them. packageName is kept as given.
        this.title = title == null ? "" : title;
        this.message = message == null ? "" : message;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

}
