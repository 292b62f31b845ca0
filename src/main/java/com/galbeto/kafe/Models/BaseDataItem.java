package com.galbeto.kafe.Models;

import org.litepal.crud.DataSupport;

/**
 * One entry of the app config: the key sent to the server (paramName), its label in the chosen
 * language (paramValue) and the list it belongs to (type).
 */
public class BaseDataItem extends DataSupport {

    private String paramName;
    private String paramValue;
    private String type;

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getParamValue() {
        return paramValue;
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
