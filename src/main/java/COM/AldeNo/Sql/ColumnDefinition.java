package COM.AldeNo.Sql;

import COM.AldeNo.Common.ftAppLogic;

import java.sql.JDBCType;

/**
 * A column of a table to create: its name, java.sql.Types type, size (and scale) where the type
 * takes one, and constraint.
 */
public class ColumnDefinition
{
    private final String name;
    private final int sqlType;
    private final Integer size;
    private final Integer scale;
    private final ColumnConstraint constraint;

    public ColumnDefinition(ftAppLogic app, String name, int sqlType, Integer size, Integer scale, ColumnConstraint constraint)
    {
        this.name = name;
        this.sqlType = sqlType;
        this.size = size;
        this.scale = scale;
        this.constraint = constraint;
    }

    /** The column's part of a CREATE TABLE statement. */
    public String toSQL()
    {
        StringBuilder sql = new StringBuilder(name).append(' ').append(JDBCType.valueOf(sqlType).getName());
        if (size != null)
            sql.append('(').append(size).append(scale == null ? "" : ", " + scale).append(')');
        return sql.append(constraint.toSQL()).toString();
    }
}
