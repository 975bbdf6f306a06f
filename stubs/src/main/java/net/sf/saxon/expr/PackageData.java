// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.accum.AccumulatorRegistry;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.trans.KeyManager;
import net.sf.saxon.trans.TypeAliasManager;

// Information shared by all the expressions of one package (stylesheet package or query module).
public class PackageData {

    protected Configuration config;
    private HostLanguage hostLanguage;
    private boolean isSchemaAware;
    protected boolean relocatable;
    private int localLicenseId = -1;
    protected KeyManager keyManager;
    protected AccumulatorRegistry accumulatorRegistry;
    private TypeAliasManager typeAliasManager;

    public PackageData(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public HostLanguage getHostLanguage() {
        return hostLanguage;
    }

    public void setHostLanguage(HostLanguage language) {
        this.hostLanguage = language;
    }

    public boolean isSchemaAware() {
        return isSchemaAware;
    }

    public void setSchemaAware(boolean schemaAware) {
        this.isSchemaAware = schemaAware;
    }

    public boolean isRelocatable() {
        return relocatable;
    }

    public int getLocalLicenseId() {
        return localLicenseId;
    }

    public void setLocalLicenseId(int id) {
        this.localLicenseId = id;
    }

    public KeyManager getKeyManager() {
        return keyManager;
    }

    public AccumulatorRegistry getAccumulatorRegistry() {
        return accumulatorRegistry;
    }

    public TypeAliasManager obtainTypeAliasManager() {
        if (typeAliasManager == null) {
            typeAliasManager = new TypeAliasManager();
        }
        return typeAliasManager;
    }
}
