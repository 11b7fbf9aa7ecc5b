// Stand-in for LitePal's org.litepal.crud.ClusterQuery (the LitePal library is not served): the
// query chain of DataSupport. find() builds
//   SELECT <select, as given, or *> FROM <table> WHERE <conditions[0], as given> ORDER BY <order> LIMIT ?
// with the ? in the where fragment bound to conditions[1..], so fragments such as
// "... group by day" or "sum(distance) as distance" work as written.
package org.litepal.crud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ClusterQuery {
    private String[] mColumns;
    private String[] mConditions;
    private String mOrderBy;
    private int mLimit = -1;

    ClusterQuery() {
    }

    public ClusterQuery select(String... columns) {
        mColumns = columns;
        return this;
    }

    public ClusterQuery where(String... conditions) {
        mConditions = conditions;
        return this;
    }

    public ClusterQuery order(String column) {
        mOrderBy = column;
        return this;
    }

    public ClusterQuery limit(int value) {
        mLimit = value;
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        StringBuilder sql = new StringBuilder("SELECT ");
        if (mColumns != null && mColumns.length > 0) {
            for (int i = 0; i < mColumns.length; i++) {
                sql.append(i == 0 ? "" : ", ").append(mColumns[i]);
            }
        } else {
            sql.append("*");
        }
        sql.append(" FROM ").append(DataSupport.tableName(modelClass));
        List<String> args = new ArrayList<>();
        if (mConditions != null && mConditions.length > 0 && !DataSupport.isEmpty(mConditions[0])) {
            sql.append(" WHERE ").append(mConditions[0]);
            args.addAll(Arrays.asList(DataSupport.args(mConditions)));
        }
        if (!DataSupport.isEmpty(mOrderBy)) {
            sql.append(" ORDER BY ").append(mOrderBy);
        }
        if (mLimit >= 0) {
            sql.append(" LIMIT ?");
            args.add(String.valueOf(mLimit));
        }
        return DataSupport.query(modelClass, sql.toString(), args.toArray(new String[0]));
    }
}
