package com.welromex.config;

import com.welromex.functions.extfn.EXPathArchive.Archive;
import com.welromex.functions.extfn.EXPathBinary;
import com.welromex.functions.extfn.EXPathFile;
import com.welromex.functions.extfn.Extensions;

import net.sf.saxon.Configuration;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.java.JavaPlatform;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.option.axiom.AxiomObjectModel;
import net.sf.saxon.option.dom4j.DOM4JObjectModel;
import net.sf.saxon.option.exslt.Date;
import net.sf.saxon.option.exslt.Random;
import net.sf.saxon.option.exslt.Sets;
import net.sf.saxon.option.jdom2.JDOM2ObjectModel;
import net.sf.saxon.option.xom.XOMObjectModel;
import net.sf.saxon.trans.XPathException;

/**
 * This class represents the platform-specific aspects of the platform, specifically
 * the handling of interfaces which are only present in Java, or only in .NET.
 *
 */
public class JavaPlatformPE extends JavaPlatform {

    /**
     * Determine whether the ICU collator is available.
     * @return true if the ICU collator is available
     */
    @Override
    public boolean hasICUCollator() {
        return ICULibrary.isICUCollatorAvailable();
    }

    /**
     * Determine whether the ICU numberer is available.
     * @return true if the ICU numberer is available
     */
    @Override
    public boolean hasICUNumberer() {
        return ICULibrary.hasNumberer();
    }


    /**
     * Perform platform-specific initialization of the configuration
     *
     * @param config the Saxon configuration to be initialized
     */

    @Override
    public void initialize(Configuration config) {
        super.initialize(config);
        // Extension binding and localizers are set up only for a ProfessionalConfiguration; other
        // configurations keep just the superclass setup.
        if (config instanceof com.welromex.config.ProfessionalConfiguration) {

            // Each namespace URI maps to the class whose static methods serve as extension
            // functions in that namespace.
            JavaExtensionLibrary javaLib = new JavaExtensionLibrary((com.welromex.config.ProfessionalConfiguration)config);
            javaLib.declareJavaClass("http://saxon.sf.net/", Extensions.class);
            javaLib.declareJavaClass("http://exslt.org/sets", net.sf.saxon.option.exslt.Sets.class);
            javaLib.declareJavaClass("http://exslt.org/math", net.sf.saxon.option.exslt.Math.class);
            javaLib.declareJavaClass("http://exslt.org/dates-and-times", Date.class);
            javaLib.declareJavaClass("http://exslt.org/random", Random.class);
            javaLib.declareJavaClass("http://expath.org/ns/file", EXPathFile.class);
            javaLib.declareJavaClass("http://expath.org/ns/binary", EXPathBinary.class);
            javaLib.declareJavaClass("http://expath.org/ns/archive", Archive.class);
            ((com.welromex.config.ProfessionalConfiguration) config).setExtensionBinder("java", javaLib);

            JavaLocalizerFactory jlf = new JavaLocalizerFactory(config);
            jlf.setLocalizationClass("da", "net.sf.saxon.option.local.Numberer_da");
            jlf.setLocalizationClass("de", "net.sf.saxon.option.local.Numberer_de");
            // Repeats the "de" entry on the line before with the same class.
            jlf.setLocalizationClass("de", "net.sf.saxon.option.local.Numberer_de");
            jlf.setLocalizationClass("en", "net.sf.saxon.expr.number.Numberer_en");
            jlf.setLocalizationClass("fr", "net.sf.saxon.option.local.Numberer_fr");
            // Regional codes such as fr-BE and nl-BE get their own classes, separate from the
            // plain language entries.
            jlf.setLocalizationClass("fr-BE", "net.sf.saxon.option.local.Numberer_frBE");
            jlf.setLocalizationClass("it", "net.sf.saxon.option.local.Numberer_it");
            jlf.setLocalizationClass("nl", "net.sf.saxon.option.local.Numberer_nl");
            jlf.setLocalizationClass("nl-BE", "net.sf.saxon.option.local.Numberer_nlBE");
            jlf.setLocalizationClass("sv", "net.sf.saxon.option.local.Numberer_sv");
            config.setLocalizerFactory(jlf);
        }
    }

    /**
     * Add function libraries for use under this platform
     */

    @Override
    public void addFunctionLibraries(FunctionLibraryList list, Configuration config, int hostLanguage) {
        super.addFunctionLibraries(list, config, hostLanguage);
        // The "java" binder exists only if initialize has run for a ProfessionalConfiguration. If
        // it has not, getExtensionBinder may return nothing and null would be added to the list.
        if (config instanceof com.welromex.config.ProfessionalConfiguration) {
            FunctionLibrary extensionBinder = ((com.welromex.config.ProfessionalConfiguration) config).getExtensionBinder("java");
            list.addFunctionLibrary(extensionBinder);
        }

    }

    /**
     * Register all object models known to the platform that have not previously been registered.
     * On return, all built-in object models (except possibly ones that rely on optional external
     * library components) should be registered with the configuration.
     *
     * @param config The Saxon configuration. This is potentially needed to access an object which
     *               manages the registry of external object models
     */
    @Override
    public void registerAllBuiltInObjectModels(Configuration config) {
        // Each object model sits in its own try block, so a missing optional library skips only
        // that model and the others still register. NoClassDefFoundError is an Error, not an
        // Exception, so it has to be caught by name.
        try {
            config.registerExternalObjectModel(AxiomObjectModel.getInstance());
        }
        catch (NoClassDefFoundError e) {
            // no action: axiom.jar is not available
        }
        try {
            config.registerExternalObjectModel(JDOM2ObjectModel.getInstance());
        }
        catch (NoClassDefFoundError e) {
            // no action: jdom.jar is not available
        }
        try {
            config.registerExternalObjectModel(DOM4JObjectModel.getInstance());
        }
        catch (NoClassDefFoundError e) {
            // no action: dom4j.jar is not available
        }
        try {
            config.registerExternalObjectModel(XOMObjectModel.getInstance());
        }
        catch (NoClassDefFoundError e) {
            // no action: xom.jar is not available
        }

    }

    /**
     * Create a UCA collator for the given collation URI, using the ICU library if it
     * can supply one, and otherwise the Java implementation of the superclass.
     *
     * @param collationURI the name of the collation, as a URI
     * @param config       the Configuration
     * @return the collator
     */
    @Override
    public StringCollator makeUcaCollator(String collationURI, Configuration config) throws XPathException {
        // A null result means ICU could not supply this collation, and the Java implementation is
        // used instead.
        StringCollator c = ICULibrary.makeICUCollator(collationURI, config);
        if (c == null) {
            // proceed with the Java approach
            return super.makeUcaCollator(collationURI, config);
        } else {
            return c;
        }
    }

}
