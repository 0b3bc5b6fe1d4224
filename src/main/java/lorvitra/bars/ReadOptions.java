package lorvitra.bars;

import java.io.Serializable;
import java.util.Properties;

/**
 * Options for <code>BarcodeReader</code>: which symbologies to look for,
 * which directions to scan in, and how densely to scan.
 * <p>{@link #xOptions} holds extended options as key-value entries.</p>
 */
public class ReadOptions implements Serializable {
	
    /*
     *  Readable Codes
     */

    /**
     * Set to <code>true</code> if <code>BarcodeReader</code> is to
     * detect <code>CODE11</code> bar codes. (<code>default: false</code>)
     */
    public boolean code11;

    /**
     * Set to <code>true</code> if <code>BarcodeReader</code> is to
     * detect <code>CODE128</code> bar codes. (<code>default: false</code>)
     */
    public boolean code128;

    /**
     * Set to <code>true</code> if <code>BarcodeReader</code> is to
     * detect <code>CODE32</code> (Italian pharmaceutical) bar codes. (<code>default: false</code>)
     */
    public boolean code32;
    
    /**
     * Set to <code>true</code> if <code>BarcodeReader</code> is to
     * detect <code>CODE39</code> bar codes. (<code>default: false</code>)
     */
    public boolean code39;

    /**
     * Set to <code>true</code> if <code>BarcodeReader</code> is to
     * detect <code>CODE93</code> bar codes. (<code>default: false</code>)
     */
    public boolean code93;

    /**
     * Set to <code>true</code> if <code>BarcodeReader</code> is to
     * detect <code>CODABAR</code> bar codes. (<code>default: false</code>)
     */
    public boolean codeCodabar;


    /**
     * Set to <code>true</code> if <code>BarcodeReader</code> is to
     * detect <code>DATAMATRIX</code> bar codes. (<code>default: false</code>)
     */
    public boolean codeDataMatrix;

    /**
     * Set to <code>true</code> if <code>BarcodeReader</code> is to
     * detect <code>EAN13</code> bar codes. (<code>default: false</code>)
     */
    public boolean codeEAN13;

    /**
     * Set to <code>true</code> if <code>BarcodeReader</code> is to
     * detect <code>EAN8</code> bar codes. (<code>default: false</code>)
     */
    public boolean codeEAN8;
    
    /**
     * Not public, so only package code can enable GS1-128. It defaults to false.
     */
    boolean codeGs1128;

    /**
     * Set to <code>true</code> if <code>BarcodeReader</code> is to
     * detect <code>INTERLEAVED 2 OF 5</code> bar codes. (<code>default: false</code>)
     */
    public boolean codeI2of5;

    /**
     * Set to <code>true</code> if <code>BarcodeReader</code> is to
     * detect <code>ITF14</code> bar codes. (<code>default: false</code>)
     */
    public boolean codeITF14;

    /**
     * Set to <code>true</code> if <code>BarcodeReader</code> is to
     * detect <code>PATCH</code> bar codes. (<code>default: false</code>)
     */
    public boolean codePatch;

    /**
     * Set to <code>true</code> if <code>BarcodeReader</code> is to
     * detect <code>PDF417</code> bar codes. (<code>default: false</code>)
     */
    public boolean codePDF417;


    /**
     * Set to <code>true</code> if <code>BarcodeReader</code> is to
     * detect <code>UPCA</code> bar codes. (<code>default: false</code>)
     */
    public boolean codeUPCa;


    /**
     * Set to <code>true</code> if <code>BarcodeReader</code> is to
     * detect <code>UPCE</code> bar codes. (<code>default: false</code>)
     */
    public boolean codeUPCe;


    /**
     * Set to <code>true</code> if <code>BarcodeReader</code> is to
     * detect <code>QR</code> bar codes. (<code>default: false</code>)
     */
    public boolean codeQR;

    /**
     * Set to <code>true</code> if <code>BarcodeReader</code> is to
     * detect <code>MICRO QR</code> bar codes. (<code>default: false</code>)
     */
    public boolean codeMicroQR;
    
    /**
     * Set to <code>true</code> if <code>BarcodeReader</code> is to
     * detect <code>RSS14</code> bar codes. (<code>default: false</code>)
     */
    public boolean codeRSS14;
    
    /**
     * Set to <code>true</code> if <code>BarcodeReader</code> is to
     * detect <code>RSS LIMITED</code> bar codes. (<code>default: false</code>)
     */
    public boolean codeRSSLimited;     
    
    /**
     * Set to <code>true</code> if <code>BarcodeReader</code> is to
     * detect <code>PLANET</code> bar codes. (<code>default: false</code>)
     */
    public boolean codePlanet;     
    
    /**
     * Set to <code>true</code> if <code>BarcodeReader</code> is to
     * detect <code>POSTNET</code> bar codes. (<code>default: false</code>)
     */
    public boolean codePostnet;     
    
    /**
     * Set to <code>true</code> if <code>BarcodeReader</code> is to
     * detect <code>RM4SCC</code> bar codes. (<code>default: false</code>)
     */
    public boolean codeRM4SCC;    
    
    /**
     * Set to <code>true</code> if <code>BarcodeReader</code> is to
     * detect <code>TELEPEN</code> bar codes. (<code>default: false</code>)
     */
    public boolean codeTelepen;
    
    /**
     * Set to <code>true</code> if <code>BarcodeReader</code> is to
     * detect <code>AUSTRALIAPOST</code> bar codes. (<code>default: false</code>)
     */
    public boolean codeAustraliaPost;
    
    /**
     * Set to <code>true</code> if <code>BarcodeReader</code> is to
     * detect <code>INTELLIGENTMAIL</code> bar codes. (<code>default: false</code>)
     */
    public boolean codeIntelligentMail;

    /*
     * Reader options
     */


    /**
     * Set to true if <code>BarcodeReader</code> is only to look for those bar codes that
     * <i>do</i> have checksum digits.  (<code>default: false</code>)
     */
    public boolean enforceChecksum;

    /**
     * Set to true if <code>BarcodeReader</code> is to look for bar codes with
     * supplemental 5-digit codes.  (<code>default: false</code>)
     */
    public boolean plus5;

    /**
     * Set to true if <code>BarcodeReader</code> is to look for bar codes with
     * supplemental 2-digit codes.  (<code>default: false</code>)
     */
    public boolean plus2;

    /**
     * Set to true if <code>BarcodeReader</code> is to scan for bar codes
     * in the west direction. (<code>default: false</code>)
     */
    public boolean readWest;
    
    /**
     * Set to true if <code>BarcodeReader</code> is to scan for bar codes
     * in the east direction. (<code>default: true</code>)
     */
    public boolean readEast = true;

    /**
     * Set to true if <code>BarcodeReader</code> is to scan for bar codes
     * in the south direction. (<code>default: false</code>) 
     */
    public boolean readSouth;
    
    /**
     * Set to true if <code>BarcodeReader</code> is to scan for bar codes
     * in the north direction. (<code>default: false</code>) 
     */
    public boolean readNorth;
    
    /**
     * Sets the interval between successive scan lines to examine. <i>Default value 
     * is <tt>5</tt>.</i>
     */
    public int scanInterval = 5;

    /**
     * Sets the number of times a bar has to be read to accept success.
     * <i>Default value is <tt>1</tt>.</i>
     */
    public int scanBarsToRead = 1;

    /**
     * Package-private. It defaults to 128 and is kept by the copy constructor.
     */
    int threshold = 128;


    /**
     * Extended options as key-value entries.
     */
    public Properties xOptions  = null;

    /**
     * Creates a new object containing the default Read Options.
     */
    public ReadOptions() { };

    /**
     * Creates a new object containing Read Options from an existing
     * <code>ReadOptions</code> object.
     *
     * @param ro instance of the object <code>ReadOptions</code> to copy.
     */
    public ReadOptions(ReadOptions ro) {
        // Every field below is overwritten from ro. A field added to this class must also be
        // copied here, or copies will silently get its default.
        this();
        this.code11 = ro.code11;
        this.code128 = ro.code128;
        this.code32 = ro.code32;
        this.code39 = ro.code39;
        this.code93 = ro.code93;
        this.codeAustraliaPost = ro.codeAustraliaPost;
        this.codeCodabar = ro.codeCodabar;
        this.codeDataMatrix = ro.codeDataMatrix;
        this.codeEAN13 = ro.codeEAN13;
        this.codeEAN8 = ro.codeEAN8;
        this.codeGs1128 = ro.codeGs1128;
        this.codeI2of5 = ro.codeI2of5;
        this.codeIntelligentMail = ro.codeIntelligentMail;
        this.codeITF14 = ro.codeITF14;
        this.codeMicroQR = ro.codeMicroQR;
        this.codePatch = ro.codePatch;
        this.codePDF417 = ro.codePDF417;
        this.codePlanet = ro.codePlanet;
        this.codePostnet = ro.codePostnet;
        this.codeQR = ro.codeQR;
        this.codeRM4SCC = ro.codeRM4SCC;
        this.codeRSS14 = ro.codeRSS14;
        this.codeRSSLimited = ro.codeRSSLimited;
        this.codeTelepen = ro.codeTelepen;
        this.codeUPCa = ro.codeUPCa;
        this.codeUPCe = ro.codeUPCe;
        this.enforceChecksum = ro.enforceChecksum;
        this.plus2 = ro.plus2;
        this.plus5 = ro.plus5;
        this.readEast = ro.readEast;
        this.readNorth = ro.readNorth;
        this.readSouth = ro.readSouth;
        this.readWest = ro.readWest;
        this.scanInterval = ro.scanInterval;
        this.scanBarsToRead = ro.scanBarsToRead;
        this.threshold = ro.threshold;
        // Only the reference is copied, so both objects share one Properties instance. A change
        // made through either one is seen by both.
        this.xOptions = ro.xOptions;
    }
}
