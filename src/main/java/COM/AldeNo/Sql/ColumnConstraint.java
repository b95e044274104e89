package COM.AldeNo.Sql;

import COM.AldeNo.Common.ftAppLogic;

/**
 * The constraint of a column: kind 4 is the key, 2 a required column, 1 an optional one.
 */
public class ColumnConstraint
{
    private final int kind;

    public ColumnConstraint(ftAppLogic app, int kind)
    {
        this.kind = kind;
    }

    /** The constraint's part of a column definition. */
    public String toSQL()
    {
        return kind == 4 ? " PRIMARY KEY" : kind == 2 ? " NOT NULL" : "";
    }
}
