/*
 * Stand-in for the host platform's multilingual text value; the stand-in keeps one language.
 * In the runner's data file such a value is written as {"zh_CN": "text"}.
 */
package kd.bos.dataentity.entity;

import java.util.Objects;

public class OrmLocaleValue {

    private String localeValue;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String localeValue) {
        this.localeValue = localeValue;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    public void setLocaleValue(String localeValue) {
        this.localeValue = localeValue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OrmLocaleValue && Objects.equals(localeValue, ((OrmLocaleValue) o).localeValue);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(localeValue);
    }

    @Override
    public String toString() {
        return localeValue;
    }
}
