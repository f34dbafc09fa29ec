/*
 * Checks DefaultFsTransactionManager on an in-memory H2 database: success commits, and on failure
 * the ServiceRollback answer decides between rollback and commit. A throwing callback still rolls
 * back, and callers always see the original exception. Each test starts from an empty table t.
 */
package com.valratix.fsframework.extend.transaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valratix.fsframework.common.exception.ExternalException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

class DefaultFsTransactionManagerTest {

    private JdbcTemplate jdbc;
    private DefaultFsTransactionManager manager;

    @BeforeEach
    void setUp() {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections;
        // DriverManagerDataSource opens a new connection each time, which would otherwise see an
        // empty database.
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:tx;DB_CLOSE_DELAY=-1", "sa", "");
        jdbc = new JdbcTemplate(dataSource);
        // The database lives for the whole JVM, so the table is created once and emptied before
        // each test.
        jdbc.execute("CREATE TABLE IF NOT EXISTS t (v VARCHAR(10))");
        jdbc.execute("DELETE FROM t");
        manager = new DefaultFsTransactionManager();
        // The transaction manager uses the same DataSource as the JdbcTemplate, so the template's
        // inserts join its transactions.
        manager.setTransactionManager(new DataSourceTransactionManager(dataSource));
    }

    private int rows() {
        return jdbc.queryForObject("SELECT COUNT(*) FROM t", Integer.class);
    }

    /**
     * Inserts row b and then throws failure; the exact instance must reach the caller, not a
     * wrapper.
     */
    private void insertThenFail(RuntimeException failure, ServiceRollback rollback) {
        RuntimeException thrown = assertThrows(RuntimeException.class, () -> manager.executeNoReturn(() -> {
            jdbc.update("INSERT INTO t VALUES (?)", "b");
            throw failure;
        }, rollback));
        assertSame(failure, thrown);
    }

    @Test
    void commitsOnSuccess() {
        // The rollback callback plays no part on success; execute returns the work's value, ok for
        // one inserted row.
        assertEquals("ok", manager.execute(() -> jdbc.update("INSERT INTO t VALUES (?)", "a") == 1 ? "ok" : "no", e -> true));
        assertEquals(1, rows());
    }

    @Test
    void rollbackAnswerDecides() {
        // Answer true rolls back, leaving 0 rows.
        insertThenFail(new ExternalException("E01", "biz"), e -> true);
        assertEquals(0, rows());
        // Answer false commits despite the exception, leaving 1 row.
        insertThenFail(new IllegalStateException("sys"), e -> false);
        assertEquals(1, rows());
    }

    @Test
    void throwingCallbackRollsBack() {
        // The callback's IllegalStateException is not what propagates: the caller gets the
        // ExternalException, and the insert is rolled back.
        assertThrows(ExternalException.class, () -> manager.execute(() -> {
            jdbc.update("INSERT INTO t VALUES (?)", "c");
            throw new ExternalException("E01", "biz");
        }, e -> {
            throw new IllegalStateException("callback");
        }));
        assertEquals(0, rows());
    }
}
