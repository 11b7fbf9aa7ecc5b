/*
 * Saves one check report as a LitePal row. The no-argument constructor lets LitePal rebuild rows
 * when reading, and the other constructor sets both fields at once.
 */
package com.renrevex.app.module.db;

import org.litepal.crud.DataSupport;

/**
 * A vehicle check report stored through LitePal: when it was made and the raw error bytes from the
 * bike.
 */
public class DbCheckResult extends DataSupport {
    private long time;
    private byte[] errors;

    public DbCheckResult() {
    }

    public DbCheckResult(long time, byte[] errors) {
        this.time = time;
        this.errors = errors;
    }

    public byte[] getErrors() {
        return errors;
    }
}
