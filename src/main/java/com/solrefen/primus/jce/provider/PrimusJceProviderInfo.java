package com.solrefen.primus.jce.provider;

import com.solrefen.primus.jce.series.SeriesSpecific;

/**
 * Constants describing the properties of the Solrefen PRIMUS Provider.
 */
public class PrimusJceProviderInfo {
    /**
     * Company name<br>
     * <b>Do not change, unless you know what you do!</b>
     */
	public static final String companyName = "Solrefen";
    /**
     * Primus Product name<br>
     * <b>Do not change, unless you know what you do!</b>
     */
    public static final String productName = "Primus";
    /**
     * This must be a fixed and internalized reference.<br>
     * <b>Do not change this value. Instead, add a "SeriesSpecific"-constant "seriesNameSuffix"
     * to the "SeriesSpecific" class.</b>
     */
	public static final String seriesName = String.valueOf(SeriesSpecific.getProviderNameSuffix()).intern();
    /**
     * Functionality name (type of product); empty.<br>
     * <b>Do not change, unless you know what you do!</b>
     */
    public static final String functionalityName = "";
    /**
     * Concatenation of company name, product name, series name (including series specific name suffix) and functionality name without any separators.<br>
     * <b>Do not change, unless you know what you do!</b>
     */
    public static final String providerName = ("SolrefenPrimus"
	        + seriesName
            + functionalityName
            ).intern();
    /**
     * providerVersion carries 11 significant digits after the decimal point; keep this count in
     * step with it.
     */
    public static final int numberOfSignificantPositionsAfterDecimalPointOfProviderVersion = 11;
    /**
     * Double presentation of provider version (to be returned by the class Provider)<br>
     * <b>Do not change, unless you know what you do!</b>
     */
    public static final double providerVersion = 2.44020250107;
    /**
     * Provider release commit tag.<br>
     * <b>Do not change, unless you know what you do!</b>
     */
    public static final String providerReleaseCommitTag = "7ebbc6f7f9428474eed6873d1a36840a643c2e9e";
    /**
     * Provider information (to be returned by the class Provider)<br>
     * <b>Do not change, unless you know what you do!</b>
     */
    public static final String providerInfo = "Solrefen JCE provider for Solrefen "+productName+" HSM";
    /**
     * Literal names are compile-time constants and get inlined into classes that use them.
     */
    public static final String keyStoreTypeName = "Primus";
    /**
     * Because of the intern() call this is not a compile-time constant. Other classes read it at
     * runtime instead of inlining it.
     */
    public static final String importExportKeyStoreTypeName = "PrimusImportExport".intern();
    public static final String trustManagerKeyStoreTypeName = "PrimusTrustManager".intern();
    public static final String keyManagerKeyStoreTypeName = "PrimusKeyManager".intern();
    public static final String overwritingKeyStoreTypeName = "PrimusOverwriting".intern();
    public static final String overwritingImportExportKeyStoreTypeName = "PrimusOverwritingImportExport".intern();
    public static final String secureRandomTypeName = "Primus";
    public static final int defaultPortIpv4 = 2300;
    /**
     * Kept for compatibility only. defaultPort is based on the IPv4 port.
     */
    @Deprecated
    public static final int defaultPortIpv6 = 2301;
    /**
     * Changing defaultPortIpv4 also changes defaultPortsString, which is "2300" as shown.
     */
    public static final int defaultPort = defaultPortIpv4;
    public static final String defaultPortsString = String.valueOf(defaultPort).intern();
}
