/*
 * Lets Hibernate persist a java.util.UUID property in a single CHAR column by storing the UUID's
 * canonical text. Reads parse the first named column with UUID.fromString, and writes bind
 * toString; SQL NULL maps to a null reference in both directions. Because UUIDs are immutable, the
 * copy, cache and merge hooks hand back the same instance.
 */
package com.torrotix.persistence.hibernate.types;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.UUID;

import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;

public class UUIDType implements UserType {

    public int[] sqlTypes() {
        // One column, declared CHAR; nullSafeSet reuses this entry as the type it binds for SQL
        // NULL.
        return new int[] { Types.CHAR };
    }

    public Class<UUID> returnedClass() {
        return UUID.class;
    }

    public boolean equals(Object first, Object second) throws HibernateException {
        return first == null ? second == null : first.equals(second);
    }

    public int hashCode(Object x) throws HibernateException {
        return x.hashCode();
    }

    public Object nullSafeGet(ResultSet resultSet, String[] names, Object owner)
    throws HibernateException, SQLException {
        UUID uuid = null;
        String uuidString = resultSet.getString( names[0] );
        if (uuidString != null) {
            // Text that is not a well-formed UUID makes UUID.fromString throw
            // IllegalArgumentException.
            uuid = UUID.fromString(uuidString);
        }
        return uuid;
    }

    public void nullSafeSet(PreparedStatement statement, Object value, int index)
    throws HibernateException, SQLException {
        if (value != null) {
            if (value instanceof UUID) {
                statement.setString( index, ((UUID)value).toString() );
            }
            else {
                // Any value other than a UUID is refused here rather than bound as text.
                throw new HibernateException("Unable to assign UUID to column[" + index + "].");
            }
        }
        else {
            statement.setNull( index, sqlTypes()[0] );
        }
    }

    /**
     * Since the objects are immutable, this is appropriate.
     */
    public Object deepCopy(Object value) throws HibernateException {
        return value;
    }

    /**
     * Since the objects are immutable, this is appropriate.
     */
    public boolean isMutable() {
        return false;
    }

    public Serializable disassemble(Object value) throws HibernateException {
        // A UUID is already Serializable, so the cached form is the value itself and assemble
        // returns it unchanged.
        return (UUID)value;
    }

    public Object assemble(Serializable cached, Object owner)
            throws HibernateException {
        return cached;
    }

    public Object replace(Object original, Object target, Object owner)
            throws HibernateException {
        // Immutability means the detached value can be shared, so no copy into target is made.
        return original;
    }

}
