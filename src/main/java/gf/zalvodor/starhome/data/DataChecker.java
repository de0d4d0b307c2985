/*
 * Holds one DataProvider and tests only that it is non-null. check does not call the provider's
 * checkData.
 */
package gf.zalvodor.starhome.data;

public class DataChecker {

    private DataProvider provider;

    public DataChecker(DataProvider provider) {
        this.provider = provider;
    }

    /**
     * The check passes when there is a provider to check.
     */
    public boolean check() {
        return provider != null;
    }
}
