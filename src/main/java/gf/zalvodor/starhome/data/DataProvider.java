/*
 * checkData reports whether the implementer's own data passes its check.
 */
package gf.zalvodor.starhome.data;

/**
 * A screen part whose data DataChecker checks.
 */
public interface DataProvider {
    boolean checkData();
}
