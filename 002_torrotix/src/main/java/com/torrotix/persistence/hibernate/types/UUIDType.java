/*
 * Maps a java.util.UUID property to a single CHAR column that holds the UUID's canonical string.
 * nullSafeGet parses the column with UUID.fromString, and nullSafeSet writes toString(). SQL NULL
 * maps to a null property in both directions. Because UUIDs are immutable, the copy, cache and
 * merge methods return the same instance instead of a copy.
 */
package com.torrotix.persistence.hibernate.types;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.UUID;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.usertype.UserType;

/**
 * The <code>UUIDType</code> is an implementation of org.hibernate.usertype.UserType that provides functionality to persist
 * and read java.util.UUID columns.  UUIDs are stored as a string in the CHAR format.
 * 
 * Usage in hbm format: &lt;property column="`columnName`" type="com.torrotix.persistence.hibernate.types.UUIDType" name="`fieldName`" &gt; &lt;/property&gt;
 */
public class UUIDType implements UserType {

        /**
         * @see org.hibernate.usertype.UserType#sqlTypes()
         */
        public int[] sqlTypes() {
                // One CHAR column; nullSafeSet also reuses this type code when it writes NULL.
                return new int[]{Types.CHAR};
        }

        /**
         * @see org.hibernate.usertype.UserType#returnedClass()
         */
        public Class<UUID> returnedClass() {
                return UUID.class;
        }

        /**
         * @see org.hibernate.usertype.UserType#equals(java.lang.Object, java.lang.Object)
         */
        public boolean equals(Object object, Object other) throws HibernateException {
                // Two nulls are equal, while null and a UUID are not; otherwise UUID.equals
                // compares the value.
                return (object == null ? other == null : object.equals(other));
        }

        /**
         * @see org.hibernate.usertype.UserType#hashCode(java.lang.Object)
         */
        public int hashCode(Object o) throws HibernateException {
                // UUID's hashCode is based on its value, so it agrees with the equals above.
                return o.hashCode();
        }

        /**
         * @see org.hibernate.usertype.UserType#nullSafeGet(java.sql.ResultSet, java.lang.String[],
         * org.hibernate.engine.spi.SessionImplementor, java.lang.Object)
         */
        public Object nullSafeGet(ResultSet rs, String[] names, SessionImplementor session, Object owner)
                throws HibernateException, SQLException {
                UUID uuid = null;
                // Only the first column name is read, because the type maps to exactly one column.
                String s = rs.getString(names[0]);

                if (s != null) {
                    // Text that is not in UUID form makes fromString throw
                    // IllegalArgumentException, for example "abc".
                    uuid = UUID.fromString(s);
                }

                return uuid;
        }

        /**
         * @see org.hibernate.usertype.UserType#nullSafeSet(java.sql.PreparedStatement, java.lang.Object, int,
         * org.hibernate.engine.spi.SessionImplementor)
         */
        public void nullSafeSet(PreparedStatement stmt, Object value, int index, SessionImplementor session)
                throws HibernateException, SQLException {
                if (value != null) {

                    if (value instanceof UUID) {
                        stmt.setString(index, ((UUID) value).toString());
                    }
                    else {
                        // Any non-UUID value is rejected, and the message names the parameter
                        // index.
                        throw new HibernateException("Unable to assign UUID to column[" + index + "].");
                    }

                }
                else {
                    stmt.setNull(index, sqlTypes()[0]);
                }

        }

        /**
         * @see org.hibernate.usertype.UserType#deepCopy(java.lang.Object)
         */
        public Object deepCopy(Object uuid) throws HibernateException {
                // Returning the same instance is enough because a UUID cannot change after it is
                // created.
                return uuid;
        }

        /**
         * @see org.hibernate.usertype.UserType#isMutable()
         */
        public boolean isMutable() {
                // Reporting immutability lets Hibernate skip snapshot copies when it checks for
                // dirty state.
                return false;
        }

        /**
         * @see org.hibernate.usertype.UserType#disassemble(java.lang.Object)
         */
        public Serializable disassemble(Object obj) throws HibernateException {
                // The UUID is Serializable, so it is stored in the cache as is; assemble returns
                // it unchanged.
                return (UUID) obj;
        }

        /**
         * @see org.hibernate.usertype.UserType#assemble(java.io.Serializable, java.lang.Object)
         */
        public Object assemble(Serializable cached, Object owner) throws HibernateException {
                return cached;
        }

        /**
         * @see org.hibernate.usertype.UserType#replace(java.lang.Object, java.lang.Object, java.lang.Object)
         */
        public Object replace(Object original, Object target, Object owner) throws HibernateException {
                // A merge can share the detached instance, because it can never be modified.
                return original;
        }
}
