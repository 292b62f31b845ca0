// Stand-in for the LitePal library, written for this app: a query built by DataSupport.where(...).
package org.litepal.crud;

import java.util.List;

public class ClusterQuery {

    private final String[] conditions;
    private String order;
    private Integer limit;

    ClusterQuery(String[] conditions) {
        this.conditions = conditions;
    }

    /** ORDER BY clause, as written (e.g. "RANDOM()" or "name desc"). */
    public ClusterQuery order(String column) {
        this.order = column;
        return this;
    }

    public ClusterQuery limit(int value) {
        this.limit = value;
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        Table t = Table.of(modelClass);
        return t.query(t.db(), DataSupport.clause(conditions), DataSupport.args(conditions), order, limit);
    }
}
