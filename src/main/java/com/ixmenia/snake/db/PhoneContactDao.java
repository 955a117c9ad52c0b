/*
 * Stores the phone contact list and finds which contacts changed between imports. replaceAll
 * renames the current table to PhoneContact_old and fills a new one. findAddedContacts and
 * findRemovedContacts then compare the two tables by phone, and rollbackTable restores the old
 * table. The finders and rollbackTable depend on replaceAll having run first.
 */
package com.ixmenia.snake.db;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.table.TableUtils;
import com.ixmenia.snake.entities.PhoneContact;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class PhoneContactDao extends DaoBase<PhoneContact> {
    public PhoneContactDao(AppDatabaseHelper helper) {
        super(helper);
    }

    /**
     * Also returns false when the count query fails, so an error looks the same as a non-empty
     * table.
     */
    public boolean isTableEmpty() {
        boolean empty = false;

        try {
            long count = dao.queryRawValue("select count(*) from PhoneContact");
            empty = count == 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return empty;
    }

    public void replaceAll(final List<PhoneContact> contacts) {
        try {
            // The previous table is kept as PhoneContact_old so added and removed contacts can be compared.
            dao.executeRaw("drop table if exists PhoneContact_old");
            // Renaming keeps the old rows. The next line creates an empty PhoneContact table with
            // the ORM schema, ready for the new list.
            dao.executeRaw("alter table PhoneContact rename to PhoneContact_old");
            TableUtils.createTable(dao.getConnectionSource(), PhoneContact.class);
            // Inserts all contacts in one batch. If one insert fails, the exception is only
            // printed, and PhoneContact may hold part of the list until rollbackTable restores the
            // old one.
            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (PhoneContact contact : contacts) {
                        dao.create(contact);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws away the new table and puts PhoneContact_old back under the main name. This needs the
     * old table left by an earlier replaceAll.
     */
    public void rollbackTable() {
        try {
            dao.executeRaw("drop table if exists PhoneContact");
            dao.executeRaw("alter table PhoneContact_old rename to PhoneContact");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<PhoneContact> findAddedContacts() {
        List<PhoneContact> addedContacts = new ArrayList<>();
        try {
            // Compares by phone only. For example, new {A, B} and old {B, C} give A as added and C
            // as removed. A contact whose name changed but whose phone stayed the same is in
            // neither list.
            GenericRawResults<PhoneContact> result = dao.queryRaw("select * from PhoneContact where phone not in (select phone from PhoneContact_old)", dao.getRawRowMapper());
            addedContacts = result.getResults();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Returns an empty list when the query fails.
        return addedContacts;
    }

    public List<PhoneContact> findRemovedContacts() {
        List<PhoneContact> removedContacts = new ArrayList<>();
        try {
            GenericRawResults<PhoneContact> result = dao.queryRaw("select * from PhoneContact_old where phone not in (select phone from PhoneContact)", dao.getRawRowMapper());
            removedContacts = result.getResults();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return removedContacts;
    }
}
