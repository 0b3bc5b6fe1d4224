/*
 * Finds and decodes barcodes in an image. A constructor wraps the image in an intensity source
 * chosen by its pixel layout. readBars then reads the extended options, builds one decoder per
 * requested symbology, runs up to three linear scan passes and a series of matrix scans, drops
 * overlapping results and returns an array. Linear scanning splits rows or columns among
 * RowScanTask callables, which turn each line into light and dark run lengths through buildRuns
 * and feed them to the decoders; TraceTask or EdgePairTask callables then trace the linked edge
 * pairs through traceEdgePair, traceEdgePairAlt and the traceRuns walkers. scanImage,
 * foundBarFilter, quietZoneMode, regexFilter and debugLog are reset at the start of each readBars
 * call and read by the helpers while it runs, and the BarLine in scanState carries histograms and
 * adaptive thresholds between passes.
 */
package lorvitra.bars;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BarReader
{


private static final boolean licenseFlag = false;
private static final boolean fastMode = false;
private static final boolean verboseLog = false;
/**
 * Static, so a checker started by startLicenseCheck is shared by all BarReader instances and
 * replaced on the next start.
 */
private static LicenseChecker licenseChecker = null;
/**
 * Text table read through getMessage by index: readBars throws entry 8 when no symbology is
 * enabled, scanPass throws entries 9 and 10 for a missing direction or a scan interval below 1,
 * and startLicenseCheck hands entries 5 to 7 to LicenseChecker.
 */
private static final String [ ] messages =
{
"",
"",
"",
"License is for Code39 only.",
"License is for 1D only.",
"META-INF/LADING.MF",
"eval.ini",
"Expired evaluation period or invalid license key. ",
"No symbology specified.",
"No read direction specified.",
"ReadOptions.scanInterval out of allowed range (>=1)."
};

/**
 * Creates the checker and starts it on a new thread without waiting, so this call returns before
 * the check has run.
 */
private static final void startLicenseCheck()
{
   licenseChecker = new LicenseChecker( getMessage( 5 ), getMessage( 6 ), getMessage( 7 ) );
   new Thread( licenseChecker ).start();
}

/**
 * No range check: a code outside the table's 11 entries throws ArrayIndexOutOfBoundsException.
 */
private static final String getMessage( int code )
{
   return messages[ code ];
}



/**
 * Image size captured once by the constructor; every scan range, trace bound and border test in
 * this class uses these fields rather than asking the image again.
 */
private int imageWidth = 0;
private int imageHeight = 0;
/**
 * Shared scan state: readBars attaches the debug log, buildRuns feeds its histogram when it is not
 * primary, scanDirection merges per-task lines into it, and its isAdaptive and adjust results
 * change the thresholds of later scans. Matrix readers receive it too.
 */
private BarLine scanState;
/**
 * Null throughout pass 0; readBars builds it from the codes already found before passes 1 and 2,
 * after which buildRuns passes each scanned line through it and pass 2 drops edges that intersect
 * it.
 */
private BarFilter foundBarFilter;
/**
 * Rebuilt at every readBars call and null unless the options hold a debug key; it is handed to
 * every decoder created.
 */
private BarImageConfig debugLog;
private boolean code39NoGuard = false;
private boolean code39NoGuardFfnx = false;
/**
 * Set by readBars: 1 by default, 2 for smallQuietZone, 3 for tinyQuietZone, 4 when both are set
 * and 100 for noQuietZone. The value goes unchanged to the decoders, except that ITF-14 raises it
 * to at least 2.
 */
private int quietZoneMode = 0;
private boolean despeckleMore = false;
/**
 * Pattern that a linear code's whole text must match to be kept; null or zero length keeps every
 * code. It is also passed to the matrix scans.
 */
private String regexFilter = null;
private BarImageable scanImage;  /* what the BarReader used for scanning */
private BarImageable defaultImage;  /* generic intensity source, used when defaultIntensityGetter is set */
private BarImageable imageable;  /* image wrapper created from or supplied to the constructor */


static final int [ ] levelTable = 
{
32, 48, 64, 80, 96, 112, 144, 160, 176, 192, 208, 224
};


/**
 * For a BufferedImage, defaultImage is a GenericImageable while imageable is a wrapper picked by
 * the image type; any other RenderedImage goes through BarImageFactory, and both fields then share
 * that one object. The scanning source itself is chosen later, in readBars.
 */
public BarReader( RenderedImage bufferedImage )
{
   this.scanState = new BarLine( );
   imageWidth = bufferedImage.getWidth( );
   imageHeight = bufferedImage.getHeight( );
   if ( bufferedImage instanceof BufferedImage )
   {
      BufferedImage bi = ( BufferedImage ) bufferedImage;
      defaultImage = new GenericImageable( bi );
      // Types not listed here, such as TYPE_CUSTOM, fall back to GenericImageable, so imageable
      // and defaultImage are then the same kind of wrapper but separate objects.
      switch ( bi.getType( ) )
      {
         case BufferedImage.TYPE_INT_ARGB:
         case BufferedImage.TYPE_INT_BGR:
         case BufferedImage.TYPE_INT_RGB:
         case BufferedImage.TYPE_INT_ARGB_PRE:
            imageable = new IntRgbImageable( bi );
            break;
         case BufferedImage.TYPE_3BYTE_BGR:
            imageable = new ByteBgrImageable( bi );
            break;
         case BufferedImage.TYPE_4BYTE_ABGR:
         case BufferedImage.TYPE_4BYTE_ABGR_PRE:
            imageable = new AbgrImageable( bi );
            break;
         case BufferedImage.TYPE_BYTE_BINARY:
            imageable = new BinaryImageable( bi );
            break;
         case BufferedImage.TYPE_BYTE_GRAY:
            imageable = new ByteGrayImageable( bi );
            break;
         case BufferedImage.TYPE_BYTE_INDEXED:
            imageable = new IndexedImageable( bi );
            break;
         case BufferedImage.TYPE_USHORT_555_RGB:
            imageable = new Rgb555Imageable( bi );
            break;
         case BufferedImage.TYPE_USHORT_565_RGB:
            imageable = new Rgb565Imageable( bi );
            break;
         case BufferedImage.TYPE_USHORT_GRAY:
            imageable = new ShortGrayImageable( bi );
            break;
         default:
            imageable = new GenericImageable( bi );
            break;
      }
   }
   else
      defaultImage = imageable = new BarImageFactory( ).create( bufferedImage );
}

/**
 * Uses the supplied source for both fields, so the defaultIntensityGetter option makes no
 * difference for readers built this way.
 */
public BarReader( BarImageable src )
{
   imageWidth = src.getWidth( );
   imageHeight = src.getHeight( );
   this.scanState = new BarLine( );
   imageable = src;
   defaultImage = src;
}

/**
 * Runs one full read: options are parsed into fields and locals, decoders are built in a fixed
 * order, linear passes run before matrix scans, and the combined list is filtered by
 * removeOverlaps. Throws IllegalArgumentException when no symbology is enabled, or from scanPass
 * when no direction is set or scanInterval is below 1.
 */
public BarCode [ ] readBars( ReadOptions ro )
throws IllegalArgumentException
{
   // Any value for the debug key turns logging on; only its presence is checked.
   if ( ro.xOptions != null && ro.xOptions.get( "debug" ) != null )
      debugLog = new BarImageConfig( ro.xOptions );
   else
      debugLog = null;
   scanState.debugLog = debugLog;
   // Restarting from imageable on each call keeps an inverseImage wrapper from an earlier read
   // from being wrapped a second time.
   scanImage = imageable;
   quietZoneMode = 1;
   boolean noChecksum = false;
   boolean embossed = false;
   boolean strictEdges = false;
   boolean bitonal = false;
   boolean qrDm = false;
   boolean autoSeparation = false;
   // Default worker count. The threads option can replace it, and a value of 0 or less leaves the
   // executor null, so every task then runs on the calling thread.
   int threads = Runtime.getRuntime( ).availableProcessors( );
   String threadsOption = null;
   String australiaTable = "B";
   // Reset here so options from an earlier call on the same reader do not leak into this one.
   code39NoGuard = code39NoGuardFfnx = despeckleMore = false;
   regexFilter = null;
   if ( ro.xOptions != null )
   {
      Properties xo = ro.xOptions;
      code39NoGuard = xo.getProperty( "code39NoGuard", "false" ).equals( "true" );
      code39NoGuardFfnx = xo.getProperty( "code39NoGuardFFNX", "false" ).equals( "true" );
      boolean smallQuietZone = xo.getProperty( "smallQuietZone", "false" ).equals( "true" );
      boolean tinyQuietZone = xo.getProperty( "tinyQuietZone", "false" ).equals( "true" );
      boolean noQuietZone = xo.getProperty( "noQuietZone", "false" ).equals( "true" );
      noChecksum = xo.getProperty( "noChecksum", "false" ).equals( "true" );
      despeckleMore = xo.getProperty( "despeckleMore", "false" ).equals( "true" );
      regexFilter = xo.getProperty( "regex", "" );
      threadsOption = xo.getProperty( "threads", "" + threads );
      try
      {
         // A value that is not an integer is ignored, and the processor count stays in force.
         threads = Integer.parseInt( threadsOption );
      }
      catch ( NumberFormatException e )
      {
      }
      // Small and tiny together give 4, tiny alone 3 and small alone 2; noQuietZone then overrides
      // any of these with 100. Example: smallQuietZone and noQuietZone both true end at 100.
      if ( smallQuietZone && tinyQuietZone )
         quietZoneMode = 4;
      else
         if ( tinyQuietZone )
            quietZoneMode = 3;
         else
            if ( smallQuietZone )
               quietZoneMode = 2;
      if ( noQuietZone )
         quietZoneMode = 100;
      australiaTable = xo.getProperty( "australiaTable", "B" );
      embossed = xo.getProperty( "embossed", "false" ).equals( "true" );
      // Swaps to the generic intensity source. Inversion below wraps whatever scanImage holds by
      // then, so setting both options gives an inverted generic source.
      if ( xo.getProperty( "defaultIntensityGetter", "false" ).equals( "true" ) )
         scanImage = this.defaultImage;
      bitonal = xo.getProperty( "bitonal", "false" ).equals( "true" );
      strictEdges = xo.getProperty( "strictEdges", "false" ).equals( "true" );
      qrDm = xo.getProperty( "QR-DM", "false" ).equals( "true" );
      boolean inv = xo.getProperty( "inverseImage", "false" ).equals( "true" );
      if ( inv )
         scanImage = new InvertedImageable( scanImage );
      autoSeparation = xo.getProperty( "autoSeparation", "false" ).equals( "true" );
   }
   // One pool serves every pass and matrix scan of this call and is shut down just before
   // returning.
   ExecutorService es = null;
   if ( threads > 0 )
      es = Executors.newFixedThreadPool( threads );
   ArrayList readers = new ArrayList( );
   ArrayList matrixReaders = new ArrayList( );
   BarReader2 reader;
   // Readers are added in this order, and scanPass processes them in the same order, so this is
   // also the order in which their codes enter the result list.
   if ( ro.code128 )
   {
      reader = new Code128Reader( debugLog, threads, noChecksum, quietZoneMode, strictEdges );
      readers.add( reader );
   }
   if ( ro.codeGs1128 )
   {
      reader = new GS1128Reader( debugLog, threads, noChecksum, quietZoneMode, strictEdges );
      readers.add( reader );
   }
   if ( ro.code32 )
   {
      reader = new Code32Reader( debugLog, threads, quietZoneMode );
      readers.add( reader );
   }
   if ( ro.code39 )
   {
      reader = new Code39Reader( debugLog, threads, ro.enforceChecksum, code39NoGuard, code39NoGuardFfnx, quietZoneMode, strictEdges );
      readers.add( reader );
   }
   if ( ro.code93 )
   {
      reader = new Code93Reader( debugLog, threads, ro.enforceChecksum, quietZoneMode );
      readers.add( reader );
   }
   if ( ro.codeUPCa )
   {
      reader = new UpcaReader( debugLog, threads, quietZoneMode );
      readers.add( reader );
   }
   if ( ro.codeUPCe )
   {
      reader = new UpceReader( debugLog, threads, quietZoneMode );
      readers.add( reader );
   }
   if ( ro.codeEAN13 )
   {
      reader = new Ean13Reader( debugLog, threads, quietZoneMode );
      readers.add( reader );
   }
   if ( ro.codeEAN8 )
   {
      reader = new Ean8Reader( debugLog, threads, quietZoneMode );
      readers.add( reader );
   }
   // One reader covers both interleaved 2 of 5 and ITF-14. When ITF-14 is on, the quiet-zone mode
   // is raised to at least 2, so mode 1 becomes 2 while 3, 4 and 100 are kept.
   if ( ro.codeI2of5 || ro.codeITF14 )
   {
      int quiet = quietZoneMode;
      if ( ro.codeITF14 && quiet < 2 )
         quiet = 2;
      reader = new Interleaved2of5Reader( debugLog, threads, ro.enforceChecksum, ro.codeI2of5, ro.codeITF14, quiet );
      readers.add( reader );
   }
   if ( ro.codeCodabar )
   {
      reader = new CodabarReader( debugLog, threads, quietZoneMode );
      readers.add( reader );
   }
   if ( ro.codePDF417 )
   {
      reader = new Pdf417Reader( debugLog, threads, quietZoneMode );
      readers.add( reader );
   }
   if ( ro.codeRSS14 )
   {
      reader = new BarcodeDecoder( debugLog, threads );
      readers.add( reader );
   }
   if ( ro.codeRSSLimited )
   {
      reader = new Ean13Decoder( debugLog, threads );
      readers.add( reader );
   }
   if ( ro.codeTelepen )
   {
      reader = new TelepenReader( debugLog, threads, quietZoneMode );
      readers.add( reader );
   }
   if ( ro.code11 )
   {
      reader = new Code11Reader( debugLog, threads, ro.enforceChecksum, quietZoneMode );
      readers.add( reader );
   }
   if ( ro.codePatch )
   {
      reader = new PatchCodeReader( debugLog, threads, quietZoneMode );
      readers.add( reader );
   }
   // With QR-DM set, the QR and Micro QR readers are queued ahead of Data Matrix; otherwise the
   // block after Data Matrix adds them behind it. Matrix readers run in list order.
   if ( qrDm )
   {
      if ( ro.codeMicroQR )
         matrixReaders.add( new MicroQrReader( imageWidth, imageHeight, ro.scanInterval, debugLog ) );
      if ( ro.codeQR )
         matrixReaders.add( new CodeValidator( imageWidth, imageHeight, ro.scanInterval, debugLog ) );
   }
   if ( ro.codeDataMatrix )
   {
      // The embossed option picks a different Data Matrix scanner, and scanMatrixCodes dispatches
      // on the same flag.
      if ( embossed )
         matrixReaders.add( new BarCodeLocator( imageWidth, imageHeight, ro.scanInterval, debugLog ) );
      else
         matrixReaders.add( new DataMatrixReader( imageWidth, imageHeight, ro.scanInterval, debugLog ) );
   }
   if ( !qrDm )
   {
      if ( ro.codeMicroQR )
         matrixReaders.add( new MicroQrReader( imageWidth, imageHeight, ro.scanInterval, debugLog ) );
      if ( ro.codeQR )
         matrixReaders.add( new CodeValidator( imageWidth, imageHeight, ro.scanInterval, debugLog ) );
   }
   /* postal codes: 21 Postnet, 20 Planet, 22 RM4SCC, 25 Australia Post, 26 Intelligent Mail */
   if ( ro.codePostnet )
      readers.add(
        reader = new PostalCodeReader( debugLog, threads, BarCode.POSTNET, quietZoneMode, this, australiaTable ) );
   // Each postal format gets its own PostalCodeReader with the same settings; the reader is given
   // this BarReader, and australiaTable is B when the option is missing.
   if ( ro.codePlanet )
      readers.add(
        reader = new PostalCodeReader( debugLog, threads, BarCode.PLANET, quietZoneMode, this, australiaTable ) );
   if ( ro.codeRM4SCC )
      readers.add(
        reader = new PostalCodeReader( debugLog, threads, BarCode.RM4SCC, quietZoneMode, this, australiaTable ) );
   if ( ro.codeAustraliaPost )
      readers.add(
        reader = new PostalCodeReader( debugLog, threads, BarCode.AUSTRALIAPOST, quietZoneMode, this, australiaTable ) );
   if ( ro.codeIntelligentMail )
      readers.add(
        reader = new PostalCodeReader( debugLog, threads, BarCode.INTELLIGENTMAIL, quietZoneMode, this, australiaTable ) );
   // Checked only after all options are read; with no linear or matrix symbology enabled, the call
   // fails before any scanning.
   if ( readers.size( ) == 0 && matrixReaders.size( ) == 0 )
      throw new IllegalArgumentException( BarReader.getMessage( 8 ) );
   ArrayList found = new ArrayList( );
   foundBarFilter = null;
   // Pass 0 runs whenever linear readers exist. Passes 1 and 2 follow only when the bitonal option
   // is off, thresholds are not adaptive and fewer than scanBarsToRead codes were found. Example:
   // with scanBarsToRead 2 and one code from pass 0, the filter is built from that code and pass 1
   // runs, then pass 2 if the count is still short.
   if ( readers.size( ) != 0 )
   {
      found.addAll( scanPass( readers, ro, 0, threads, es ) );
      if ( !bitonal && !scanState.isAdaptive( ) && found.size( ) < ro.scanBarsToRead )
      {
         foundBarFilter = new BarFilter( found );
         found.addAll( scanPass( readers, ro, 1, threads, es ) );
         if ( found.size( ) < ro.scanBarsToRead )
            found.addAll( scanPass( readers, ro, 2, threads, es ) );
      }
      // Once all linear passes are done, clears the codes in every linear reader and resets its
      // edges.
      finishCandidates( readers );
   }
   if ( matrixReaders.size( ) != 0 )
   {
      // Matrix scans aim for the number of codes still missing, but at least 1. Example:
      // scanBarsToRead 3 with 3 linear codes found gives 0, raised to 1. The first matrix scan
      // runs regardless; this count only decides when the extra levels stop.
      int matrixReadCount = ro.scanBarsToRead - found.size( );
      if ( matrixReadCount <= 0 )
         matrixReadCount = 1;
      ArrayList matrixCodes = new ArrayList( );
      // The first matrix scan uses level 128, adjusted inside scanMatrixCodes when the state is
      // primary and adaptive, with the caller's autoSeparation setting. finishPass then closes
      // that pass in scanState before getLevels is consulted.
      matrixCodes = scanMatrixCodes( matrixCodes, matrixReaders, 128, autoSeparation, embossed, threads, es );
      scanState.finishPass( );
      // Further levels from getLevels are tried only while still short. They run without
      // autoSeparation and stop as soon as enough codes are found.
      if ( !bitonal && !autoSeparation && !scanState.isAdaptive( ) && matrixCodes.size( ) < matrixReadCount )
         for ( Iterator it = scanState.getLevels( ).iterator( ); it.hasNext( ); )
         {
            matrixCodes = scanMatrixCodes( matrixCodes, matrixReaders, ((Integer) it.next( )).intValue( ), false, embossed, threads, es );
            if ( matrixCodes.size( ) >= matrixReadCount )
               break;
         }
      found.addAll( matrixCodes );
   }
   // Overlap removal runs across linear and matrix codes together, so a code of one kind can drop
   // a code of the other.
   found = removeOverlaps( found );
   BarCode [ ] bc = new BarCode [ found.size( ) ];
   for ( int i = 0; i < found.size( ); i++ )
   {
      bc[ i ] = (BarCode) found.get( i );
   }
   // Reached only on a normal return, where the executor is released.
   if ( es != null )
      es.shutdown( );
   return bc;
}


/**
 * Hook that scanPass calls for each linear code kept by the regex filter, after its add-ons are
 * decoded; exceptions from it are swallowed there. The default does nothing.
 */
protected void readListener( BarCode bar )
{
}


/* remove lower priority overlapping barcodes */

private ArrayList removeOverlaps( ArrayList found )
{
   // Zero or one code cannot overlap, so the same list comes back; otherwise a new list is built.
   if ( found.size( ) <= 1 )
      return found;
   ArrayList kept = new ArrayList( );
   for ( int i = 0; i < found.size( ); i++ )
   {
      BarCode barCode1 = (BarCode) found.get( i );
      if ( barCode1 == null )
         continue;
      BarPolygon polygon1 = barCode1.getPolygon( );
      boolean overlapped = false;
      // Each code is compared with every code in the original list, including itself and codes
      // already dropped. Both tests are strict, so comparing a code with itself never drops it,
      // and two overlapping codes with equal non-zero scan counts are both kept.
      for ( int j = 0; j < found.size( ); j++ )
      {
         BarCode barCode2 = (BarCode) found.get( j );
         if ( barCode2 == null )
            continue;
         BarPolygon polygon2 = barCode2.getPolygon( );
         if ( !polygon2.overlapsPolygon( polygon1 ) )
            continue;
         int scanCount1 = barCode1.getScanCount( );
         int scanCount2 = barCode2.getScanCount( );
         // If either code has a scan count of 0, bounding-box areas decide and the smaller code is
         // dropped; otherwise the lower scan count loses. Example: overlapping codes with counts 3
         // and 5 keep only the one with 5.
         if ( scanCount1 == 0 || scanCount2 == 0 )
         {
            if ( polygon1.getBounds( ).width * polygon1.getBounds( ).height < polygon2.getBounds( ).width *
              polygon2.getBounds( ).height )
            {
               overlapped = true;
               break;
            }
         }
         else
            if ( scanCount1 < scanCount2 )
            {
               overlapped = true;
               break;
            }
      }
      if ( !overlapped )
         kept.add( barCode1 );
   }
   return kept;
}


/**
 * Pass 0 scans each enabled direction at ro.threshold, handing the threshold each direction
 * returns to the next. Pass 1 scans the extra levels from getLevels. Pass 2 does no scanning.
 */
private ArrayList scanPass( ArrayList readers, ReadOptions ro, int pass, int threads, ExecutorService es )
throws IllegalArgumentException
{
   boolean scanAny = ro.readEast || ro.readSouth || ro.readWest || ro.readNorth;
   if ( !scanAny )
      throw new IllegalArgumentException( BarReader.getMessage( 9 ) );
   if ( ro.scanInterval < 1 )
      throw new IllegalArgumentException( BarReader.getMessage( 10 ) );
   BarReader2 reader = null;
   // Run buffer of width plus height with a floor of 100, shared by the pass-level decoding and by
   // the trace calls that write run lists into it.
   int barRunsLen = imageWidth + imageHeight > 100 ? imageWidth + imageHeight : 100;
   int [ ] barRuns = new int [ barRunsLen ];
   int threshold = ro.threshold;
   // When the scan state is primary and adaptive, the caller's threshold is replaced by its
   // adjusted value before any direction is scanned.
   if ( scanState.isPrimary( ) && scanState.isAdaptive( ) )
      threshold = scanState.adjust( threshold );
   ArrayList found = new ArrayList( );
   // Each direction's returned threshold feeds the next, so an adaptive rescan in the east pass
   // changes the threshold the south pass starts from.
   if ( pass == 0 )
   {
      if ( ro.readEast )
         threshold = scanDirection( readers, barRuns, threshold, 90, ro.scanInterval, threads, es );
      if ( ro.readSouth )
         threshold = scanDirection( readers, barRuns, threshold, 180, ro.scanInterval, threads, es );
      if ( ro.readWest )
         threshold = scanDirection( readers, barRuns, threshold, 270, ro.scanInterval, threads, es );
      if ( ro.readNorth )
         threshold = scanDirection( readers, barRuns, threshold, 360, ro.scanInterval, threads, es );
   }
   else
      if ( pass == 1 )
      {
         if ( ro.readEast )
            scanLevels( readers, barRuns, 90, ro.scanInterval, threads, es );
         if ( ro.readSouth )
            scanLevels( readers, barRuns, 180, ro.scanInterval, threads, es );
         if ( ro.readWest )
            scanLevels( readers, barRuns, 270, ro.scanInterval, threads, es );
         if ( ro.readNorth )
            scanLevels( readers, barRuns, 360, ro.scanInterval, threads, es );
      }
   BarEdge barEdge;
   ArrayList cp;
   for ( int k = 0; k < readers.size( ); k++ )
   {
      reader = (BarReader2) readers.get( k );
      // Codes from an earlier pass are cleared, while the collected edges stay and are linked
      // again.
      reader.clearCodes( );
      // Pass 2 relies on foundBarFilter, which readBars builds before pass 1. Edges that intersect
      // the codes already found are removed from both edge lists before linking.
      if ( pass == 2 )
      {
         cp = new ArrayList( );
         for ( Iterator it = reader.getBars( ).iterator( ); it.hasNext( ); )
         {
            barEdge = (BarEdge) it.next( );
            if ( !foundBarFilter.intersects( barEdge ) )
               cp.add( barEdge );
         }
         reader.bars = cp;
         cp = new ArrayList( );
         for ( Iterator it = reader.getReverseBars( ).iterator( ); it.hasNext( ); )
         {
            barEdge = (BarEdge) it.next( );
            if ( !foundBarFilter.intersects( barEdge ) )
               cp.add( barEdge );
         }
         reader.reverseBars = cp;
      }
      /* 10 PDF417, 18 RSS-14, 19 RSS Limited */
      if ( reader.getFormat( ) == BarCode.PDF417 )
         ((Pdf417Reader) reader).decodeAll( this, barRuns, es );
      else
         if ( reader.getFormat( ) == BarCode.RSS14 )
            ((BarcodeDecoder) reader).filterBars( this );
         else
            if ( reader.getFormat( ) == BarCode.RSSLIMITED )
               ((Ean13Decoder) reader).filterCandidates( this );
      // Linking runs after the format-specific filtering of PDF417, RSS-14 and RSS Limited edges,
      // and is told the pass number.
      reader.linkBars( pass );
      // Each edge not yet done is paired with each of its neighbours not yet done; edges without
      // neighbours are skipped.
      ArrayList tasks = new ArrayList( );
      for ( Iterator it = reader.getBars( ).iterator( ); it.hasNext( ); )
      {
         barEdge = (BarEdge) it.next( );
         ArrayList barParts;
         if ( barEdge.done )
            continue;
         if ( ( barParts = barEdge.getNeighbours( ) ) == null )
            continue;
         for ( Iterator it2 = barParts.iterator( ); it2.hasNext( ); )
         {
            BarEdge edge = (BarEdge) it2.next( );
            if ( edge.done )
               continue;
            // Formats listed here decode a pair in one matchSegments call. All others get two
            // TraceTasks, one tracing over the span both edges share and one pairing points along
            // the shorter edge.
            if ( reader.getFormat( ) == BarCode.PDF417 || reader.getFormat( ) == BarCode.RSS14 ||
              reader.getFormat( ) == BarCode.RSSLIMITED || reader.getFormat( ) == BarCode.POSTNET ||
              reader.getFormat( ) == BarCode.PLANET || reader.getFormat( ) == BarCode.RM4SCC ||
              reader.getFormat( ) == BarCode.AUSTRALIAPOST || reader.getFormat( ) == BarCode.INTELLIGENTMAIL )
               tasks.add( new EdgePairTask( reader, barEdge, edge, barRuns ) );
            else
            {
               tasks.add( new TraceTask( reader, barEdge, edge, barRuns, true ) );
               tasks.add( new TraceTask( reader, barEdge, edge, barRuns, false ) );
            }
         }
      }
      // Every task finishes before widths are fixed: invokeAll waits for all of them, and the
      // fallback runs them in turn on this thread, discarding any exception.
      if ( es != null )
         try
         {
            es.invokeAll( tasks );
         }
         catch ( InterruptedException e )
         {
            Thread.currentThread( ).interrupt( );
         }
      else
         for ( Iterator it = tasks.iterator( ); it.hasNext( ); )
         {
            Callable t = (Callable) it.next( );
            try
            {
               t.call( );
            }
            catch ( Exception ex )
            {
            }
         }
      // Widths are fixed on both edge lists only after every trace task has finished.
      for ( Iterator it = reader.getBars( ).iterator( ); it.hasNext( ); )
      {
         barEdge = (BarEdge) it.next( );
         barEdge.fixWidth( );
      }
      for ( Iterator it = reader.getReverseBars( ).iterator( ); it.hasNext( ); )
      {
         barEdge = (BarEdge) it.next( );
         barEdge.fixWidth( );
      }
      reader.pruneCodes( );
      boolean overlapOk = reader.isOverlapAllowed( );
      // Each surviving code's start and end edges are traced with the reader's overlap rule before
      // its bounds are computed; removeOverlappingCodes runs after all codes have bounds.
      for ( Iterator it = reader.getCodes( ).iterator( ); it.hasNext( ); )
      {
         BarCode bc = (BarCode) it.next( );
         bc.getStartEdge( ).trace( this, barRuns, overlapOk, debugLog );
         bc.getEndEdge( ).trace( this, barRuns, overlapOk, debugLog );
         bc.computeBounds( );
      }
      reader.removeOverlappingCodes( );
      // Code lists can hold null entries, which are skipped. String.matches requires the whole
      // text to match the pattern. If getString or the match throws, the code is not added; if
      // applyAddOns throws, the code stays in the result but readListener is not called for it.
      for ( int c = 0; c < reader.getCodes( ).size( ); c++ )
      {
         BarCode bc = (BarCode) reader.getCodes( ).get( c );
         if ( bc == null )
            continue;
         try
         {
            if ( regexFilter == null || regexFilter.length( ) == 0 || bc.getString( ).matches( regexFilter ) )
            {
               found.add( bc );
               applyAddOns( bc, ro, barRuns );
               readListener( bc );
            }
         }
         catch ( Exception e )
         {
         }
      }
   }
   return found;
}


/**
 * Add-ons are decoded only for EAN-13, EAN-8, UPC-A and UPC-E codes. plus2 and plus5 are
 * independent, so setting both runs two decoders, one built with 2 and one with 5, against the
 * same code.
 */
private void applyAddOns( BarCode bc, ReadOptions ro, int [ ] barRuns )
{
   Rss14Reader addOn;
   int symbology = bc.getSymbologyInt( );
   if ( symbology == BarCode.EAN13 || symbology == BarCode.EAN8 || symbology == BarCode.UPCA || symbology == BarCode.UPCE )
   {
      if ( ro.plus2 )
      {
         addOn = new Rss14Reader( 2, debugLog );
         addOn.decodeRow( bc, this, barRuns, debugLog );
      }
      if ( ro.plus5 )
      {
         addOn = new Rss14Reader( 5, debugLog );
         addOn.decodeRow( bc, this, barRuns, debugLog );
      }
   }
}


/**
 * Matrix readers append to found in place and the same list is returned, so readBars keeps one
 * growing list across levels.
 */
private ArrayList scanMatrixCodes( ArrayList found, ArrayList matrixReaders, int level, boolean autoSeparation,
  boolean embossed, int threads, ExecutorService es )
{
   if ( scanState.isPrimary( ) && scanState.isAdaptive( ) )
      level = scanState.adjust( level );
   BarReader2 r;
   BarImageable separated = this.getImageable( );
   // With autoSeparation, a thresholded copy built with 20 is passed as the separated source;
   // otherwise the separated source is the scan image itself. Every reader receives both.
   if ( autoSeparation )
      separated = new AdaptiveThresholdImage( this.getImageable( ), 20, debugLog );
   // Readers run in list order, and each type dispatches to its own scan method. For Data Matrix,
   // the embossed flag here must match the reader type chosen in readBars, since the cast depends
   // on it.
   for ( int i = 0; i < matrixReaders.size( ); i++ )
   {
      r = (BarReader2) matrixReaders.get( i );
      /* 5 Data Matrix, 17 QR, 24 Micro QR */
      if ( r.getFormat( ) == BarCode.DATAMATRIX )
         if ( embossed )
            ((BarCodeLocator) r).scan( this, level, found, scanState, regexFilter );
         else
            ((DataMatrixReader) r).scanMatrix( this, this.getImageable( ), separated, level, autoSeparation, found, scanState, regexFilter,
              threads, es );
      if ( r.getFormat( ) == BarCode.QR )
         ((CodeValidator) r).scanMatrix( this, this.getImageable( ), separated, level, autoSeparation, found, scanState, regexFilter, threads,
           es );
      if ( r.getFormat( ) == BarCode.MICROQR )
         ((MicroQrReader) r).scanMatrix( this, this.getImageable( ), separated, level, autoSeparation, found, scanState, regexFilter, threads,
           es );
   }
   return found;
}


/**
 * Called after all linear passes; it calls clearCodes on each reader and reset on each of that
 * reader's forward and reverse edges.
 */
private void finishCandidates( ArrayList candidates )
{
   for ( int i = 0; i < candidates.size( ); i++ )
   {
      BarReader2 reader = (BarReader2) candidates.get( i );
      reader.clearCodes( );
      for ( Iterator it = reader.getBars( ).iterator( ); it.hasNext( ); )
      {
         BarEdge bar = (BarEdge) it.next( );
         bar.reset( );
      }
      for ( Iterator it = reader.getReverseBars( ).iterator( ); it.hasNext( ); )
      {
         BarEdge bar = (BarEdge) it.next( );
         bar.reset( );
      }
   }
}


/* trace bar runs between two edges, one line per sample along the shorter edge */

private int traceEdgePair( BarReader2 reader, BarEdge barEdge1, BarEdge barEdge2, int [ ] barRuns, ArrayList segmentWidths, HashMap bandWidthMap )
{
   // Pairs the i-th point of one edge with the i-th point of the other, each counted from its own
   // start, for min(length1, length2) + 1 lines. Example: edge1 spans y 10..40 and edge2 spans y
   // 20..45, lengths 30 and 25, so 26 lines run from edge1 at y 10+i to edge2 at y 20+i. Returns
   // the matched line count, minus the usable line count when none matched, or 0 when no line was
   // usable.
   int direction = barEdge1.getDirection( );
   int start1;
   int end1;
   int start2;
   int end2;
   int length1;
   int length2;
   int integer;
   int lineSamples;
   int ax;
   int ay;
   int bx;
   int by;
   int bwLevel1 = barEdge1.getBwBound( );
   int bwLevel2 = barEdge2.getBwBound( );
   int scanCount = 0;
   int modCount = 0;
   // Edges from column scans (180, 360) are measured along X and those from row scans along Y; the
   // other coordinate comes from the edge's gradient and intercept.
   if ( direction == 180 || direction == 360 )
   {
      start1 = (int) barEdge1.getStart( ).getX( );
      end1 = (int) barEdge1.getEnd( ).getX( );
      start2 = (int) barEdge2.getStart( ).getX( );
      end2 = (int) barEdge2.getEnd( ).getX( );
   }
   else
   {
      start1 = (int) barEdge1.getStart( ).getY( );
      end1 = (int) barEdge1.getEnd( ).getY( );
      start2 = (int) barEdge2.getStart( ).getY( );
      end2 = (int) barEdge2.getEnd( ).getY( );
   }
   // Endpoints are swapped where needed so both edges run from the lower coordinate to the higher
   // one.
   length1 = end1 - start1;
   length2 = end2 - start2;
   if ( length1 < 0 )
   {
      integer = end1;
      end1 = start1;
      start1 = integer;
      length1 = -length1;
   }
   if ( length2 < 0 )
   {
      integer = end2;
      end2 = start2;
      start2 = integer;
      length2 = -length2;
   }
   lineSamples = Math.min( length1, length2 );
   for ( int i = 0; i <= lineSamples; i++ )
   {
      ax = bx = ay = by = 0;
      if ( direction == 90 || direction == 270 )
      {
         ay = start1 + i;
         ax = (int) ( ( barEdge1.getGradient( ) * ay ) + barEdge1.getIntercept( ) );
         by = start2 + i;
         bx = (int) ( ( barEdge2.getGradient( ) * by ) + barEdge2.getIntercept( ) );
      }
      else
      {
         ax = start1 + i;
         ay = (int) ( ( barEdge1.getGradient( ) * ax ) + barEdge1.getIntercept( ) );
         bx = start2 + i;
         by = (int) ( ( barEdge2.getGradient( ) * bx ) + barEdge2.getIntercept( ) );
      }
      // A line with either endpoint outside the image is skipped and does not count as usable.
      if ( ax < 0 || ay < 0 || ax >= imageWidth || ay >= imageHeight )
         continue;
      if ( bx < 0 || by < 0 || bx >= imageWidth || by >= imageHeight )
         continue;
      // Each endpoint that lands on a light pixel (binary 1) is walked toward the other edge until
      // it reaches a dark pixel or the image border, so the traced runs start on a dark bar. For
      // direction 90, a moves right and b moves left.
      if ( direction == 90 )
      {
         if ( this.getBinaryPixel( ax, ay, bwLevel1 ) != 0 )
            while ( ++ax < imageWidth && this.getBinaryPixel( ax, ay, bwLevel1 ) != 0 )
            ;
         if ( this.getBinaryPixel( bx, by, bwLevel2 ) != 0 )
            while ( --bx >= 0 && this.getBinaryPixel( bx, by, bwLevel2 ) != 0 )
            ;
      }
      else
         if ( direction == 180 )
         {
            if ( this.getBinaryPixel( ax, ay, bwLevel1 ) != 0 )
               while ( ++ay < imageHeight && this.getBinaryPixel( ax, ay, bwLevel1 ) != 0 )
               ;
            if ( this.getBinaryPixel( bx, by, bwLevel2 ) != 0 )
               while ( --by >= 0 && this.getBinaryPixel( bx, by, bwLevel2 ) != 0 )
               ;
         }
         else
            if ( direction == 270 )
            {
               if ( this.getBinaryPixel( ax, ay, bwLevel1 ) != 0 )
                  while ( --ax >= 0 && this.getBinaryPixel( ax, ay, bwLevel1 ) != 0 )
                  ;
               if ( this.getBinaryPixel( bx, by, bwLevel2 ) != 0 )
                  while ( ++bx < imageWidth && this.getBinaryPixel( bx, by, bwLevel2 ) != 0 )
                  ;
            }
            else
               if ( direction == 360 )
               {
                  if ( this.getBinaryPixel( ax, ay, bwLevel1 ) != 0 )
                     while ( --ay >= 0 && this.getBinaryPixel( ax, ay, bwLevel1 ) != 0 )
                     ;
                  if ( this.getBinaryPixel( bx, by, bwLevel2 ) != 0 )
                     while ( ++by < imageHeight && this.getBinaryPixel( bx, by, bwLevel2 ) != 0 )
                     ;
               }
      // traceRuns records runs starting with the dark run at a; the reader's getModulus returns -1
      // for a run count it rejects.
      int size = traceRuns( ax, ay, bx, by, barRuns, bwLevel1, bwLevel2 );
      if ( reader.getModulus( size ) == -1 )
      {
         // Repair attempt: every 1-pixel run that follows a run wider than 1 is marked -1. If
         // removing two entries per mark gives a count the reader accepts, each mark is merged
         // with both of its neighbours. Example: runs 4,3,1,2,5 with size 5 mark index 2; 3+1+2
         // gives 6, so the runs become 4,6,5 and size becomes 3.
         integer = 0;
         for ( int k = 1; k < size - 1; k++ )
            if ( barRuns[ k ] == 1 && barRuns[ k - 1 ] > 1 )
            {
               barRuns[ k ] = -1;
               integer++;
            }
         if ( reader.getModulus( size - 2 * integer ) != -1 )
         {
            int runCount = 0;
            for ( int k = 1; k < size; k++ )
               if ( barRuns[ k ] == -1 )
               {
                  barRuns[ k - 1 - runCount ] += 1 + barRuns[ k + 1 ];
                  k++;
                  runCount += 2;
               }
               else
                  barRuns[ k - runCount ] = barRuns[ k ];
            size -= 2 * integer;
         }
         else
         {
            // If the repair does not give an accepted count, the line is traced again with
            // traceRunsPlain; a count that is still rejected skips the line.
            size = traceRunsPlain( ax, ay, bx, by, barRuns, bwLevel1, bwLevel2 );
            if ( reader.getModulus( size ) == -1 )
               continue;
         }
      }
      // Lines that reach here are usable; matchSegments decides whether their runs decode between
      // the two edges.
      scanCount++;
      if ( reader.matchSegments( size, barRuns, barEdge1, barEdge2, segmentWidths, bandWidthMap ) )
         modCount++;
   }
   // After all lines, readers that allow retry get one final call with size -1 and no runs, along
   // with the width lists gathered.
   if ( reader.allowsRetry( ) )
      reader.matchSegments( -1, null, barEdge1, barEdge2, segmentWidths, bandWidthMap );
   if ( scanCount == 0 )
      return 0;
   if ( modCount == 0 )
      return -scanCount;
   return modCount;
}


/* trace bar runs over the span shared by both edges */

private int traceEdgePairAlt( BarReader2 reader, BarEdge barEdge1, BarEdge barEdge2, int [ ] barRuns, ArrayList segmentWidths,
  HashMap bandWidthMap )
{
   // Unlike traceEdgePair, samples only the coordinate range both edges cover, and both endpoints
   // of a line share that coordinate. Example: spans y 10..40 and 20..45 give 21 lines at y
   // 20..40; spans 10..20 and 30..40 do not overlap and return 0 at once. Return values follow
   // traceEdgePair.
   int direction = barEdge1.getDirection( );
   int start1;
   int end1;
   int start2;
   int end2;
   int start;
   int end;
   int length1;
   int length2;
   int integer;
   int lineSamples;
   int ax;
   int ay;
   int bx;
   int by;
   int bwLevel1 = barEdge1.getBwBound( );
   int bwLevel2 = barEdge2.getBwBound( );
   int scanCount = 0;
   int modCount = 0;
   if ( direction == 180 || direction == 360 )
   {
      start1 = (int) barEdge1.getStart( ).getX( );
      end1 = (int) barEdge1.getEnd( ).getX( );
      start2 = (int) barEdge2.getStart( ).getX( );
      end2 = (int) barEdge2.getEnd( ).getX( );
   }
   else
   {
      start1 = (int) barEdge1.getStart( ).getY( );
      end1 = (int) barEdge1.getEnd( ).getY( );
      start2 = (int) barEdge2.getStart( ).getY( );
      end2 = (int) barEdge2.getEnd( ).getY( );
   }
   length1 = end1 - start1;
   length2 = end2 - start2;
   if ( length1 < 0 )
   {
      integer = end1;
      end1 = start1;
      start1 = integer;
      length1 = -length1;
   }
   if ( length2 < 0 )
   {
      integer = end2;
      end2 = start2;
      start2 = integer;
      length2 = -length2;
   }
   start = Math.max( start1, start2 );
   end = Math.min( end1, end2 );
   lineSamples = end - start;
   int size = 0;
   if ( lineSamples < 0 )
      return 0;
   for ( int i = 0; i <= lineSamples; i++ )
   {
      ax = bx = ay = by = 0;
      if ( direction == 90 || direction == 270 )
      {
         ay = by = start + i;
         ax = (int) ( ( barEdge1.getGradient( ) * ay ) + barEdge1.getIntercept( ) );
         bx = (int) ( ( barEdge2.getGradient( ) * by ) + barEdge2.getIntercept( ) );
      }
      else
      {
         bx = ax = start + i;
         ay = (int) ( ( barEdge1.getGradient( ) * ax ) + barEdge1.getIntercept( ) );
         by = (int) ( ( barEdge2.getGradient( ) * bx ) + barEdge2.getIntercept( ) );
      }
      if ( ax < 0 || ay < 0 || ax >= imageWidth || ay >= imageHeight )
         continue;
      if ( bx < 0 || by < 0 || bx >= imageWidth || by >= imageHeight )
         continue;
      if ( direction == 90 )
      {
         if ( this.getBinaryPixel( ax, ay, bwLevel1 ) != 0 )
            while ( ++ax < imageWidth && this.getBinaryPixel( ax, ay, bwLevel1 ) != 0 )
            ;
         if ( this.getBinaryPixel( bx, by, bwLevel2 ) != 0 )
            while ( --bx >= 0 && this.getBinaryPixel( bx, by, bwLevel2 ) != 0 )
            ;
      }
      else
         if ( direction == 180 )
         {
            if ( this.getBinaryPixel( ax, ay, bwLevel1 ) != 0 )
               while ( ++ay < imageHeight && this.getBinaryPixel( ax, ay, bwLevel1 ) != 0 )
               ;
            if ( this.getBinaryPixel( bx, by, bwLevel2 ) != 0 )
               while ( --by >= 0 && this.getBinaryPixel( bx, by, bwLevel2 ) != 0 )
               ;
         }
         else
            if ( direction == 270 )
            {
               if ( this.getBinaryPixel( ax, ay, bwLevel1 ) != 0 )
                  while ( --ax >= 0 && this.getBinaryPixel( ax, ay, bwLevel1 ) != 0 )
                  ;
               if ( this.getBinaryPixel( bx, by, bwLevel2 ) != 0 )
                  while ( ++bx < imageWidth && this.getBinaryPixel( bx, by, bwLevel2 ) != 0 )
                  ;
            }
            else
               if ( direction == 360 )
               {
                  if ( this.getBinaryPixel( ax, ay, bwLevel1 ) != 0 )
                     while ( --ay >= 0 && this.getBinaryPixel( ax, ay, bwLevel1 ) != 0 )
                     ;
                  if ( this.getBinaryPixel( bx, by, bwLevel2 ) != 0 )
                     while ( ++by < imageHeight && this.getBinaryPixel( bx, by, bwLevel2 ) != 0 )
                     ;
               }
      // Same run-count repair and traceRunsPlain fallback as in traceEdgePair.
      size = traceRuns( ax, ay, bx, by, barRuns, bwLevel1, bwLevel2 );
      if ( reader.getModulus( size ) == -1 )
      {
         integer = 0;
         for ( int k = 1; k < size - 1; k++ )
            if ( barRuns[ k ] == 1 && barRuns[ k - 1 ] > 1 )
            {
               barRuns[ k ] = -1;
               integer++;
            }
         if ( reader.getModulus( size - 2 * integer ) != -1 )
         {
            int runCount = 0;
            for ( int k = 1; k < size; k++ )
               if ( barRuns[ k ] == -1 )
               {
                  barRuns[ k - 1 - runCount ] += 1 + barRuns[ k + 1 ];
                  k++;
                  runCount += 2;
               }
               else
                  barRuns[ k - runCount ] = barRuns[ k ];
            size -= 2 * integer;
         }
         else
         {
            size = traceRunsPlain( ax, ay, bx, by, barRuns, bwLevel1, bwLevel2 );
            if ( reader.getModulus( size ) == -1 )
               continue;
         }
      }
      scanCount++;
      if ( reader.matchSegments( size, barRuns, barEdge1, barEdge2, segmentWidths, bandWidthMap ) )
         modCount++;
   }
   if ( reader.allowsRetry( ) )
      reader.matchSegments( -1, null, barEdge1, barEdge2, segmentWidths, bandWidthMap );
   if ( scanCount == 0 )
      return 0;
   if ( modCount == 0 )
      return -scanCount;
   return modCount;
}


/**
 * Each value from scanState.getLevels is passed to scanDirection in its threshold position, except
 * 128, which is skipped. The threshold each call returns is not kept.
 */
private void scanLevels( ArrayList readers, int [ ] barRuns, int direction, int scanInterval, int threads, ExecutorService es )
{
   for ( Iterator it = scanState.getLevels( ).iterator( ); it.hasNext( ); )
   {
      int level = ( (Integer) it.next( ) ).intValue( );
      if ( level == 128 )
         continue;
      scanDirection( readers, barRuns, level, direction, scanInterval, threads, es );
   }
}


/**
 * Scans every scanInterval-th line in one direction at one threshold: rows for 90 (left to right)
 * and 270 (right to left), columns for 180 (top down) and 360 (bottom up). Lines are split among
 * tasks, and the decoders then collect edges. With a non-primary state, the gathered histograms
 * can trigger a rescan at an adjusted threshold, whose result is returned.
 */
private int scanDirection( ArrayList readers, int [ ] barRuns, int threshold, int direction, int scanInterval, int threads, ExecutorService es )
{
   int scanCeil = 0;
   int runLength = 0;
   int scanFloor = 0;
   boolean exchanged = true;
   // scanCeil is the number of lines and runLength the pixels per line. scanFloor is the fixed
   // starting coordinate on each line, passed to the decoders along with the line index. exchanged
   // marks row scans, where the line index is the y coordinate.
   if ( direction == 90 )
   {
      scanFloor = 0;
      exchanged = true;
      scanCeil = imageHeight;
      runLength = imageWidth;
   }
   else
      if ( direction == 270 )
      {
         scanFloor = imageWidth - 1;
         exchanged = true;
         scanCeil = imageHeight;
         runLength = imageWidth;
      }
      else
         if ( direction == 180 )
         {
            scanFloor = 0;
            exchanged = false;
            scanCeil = imageWidth;
            runLength = imageHeight;
         }
         else
            if ( direction == 360 )
            {
               scanFloor = imageHeight - 1;
               exchanged = false;
               scanCeil = imageWidth;
               runLength = imageHeight;
            }
   // A thread count of 0 still needs one task to cover the whole range.
   if ( threads == 0 )
      threads = 1;
   // Lines are split evenly by index, and the last task takes the remainder. Example: 100 rows
   // over 8 tasks give a region of 12, so the tasks cover 0..12 through 72..84 and the last covers
   // 84..100. With more tasks than lines, the region is 0 and only the last task has lines.
   int scanRegion = scanCeil / threads;
   ArrayList tasks = new ArrayList( );
   BarLine [ ] scanLines = new BarLine [ threads ];
   for ( int i = 0; i < threads; i++ )
   {
      // Per-task BarLine objects exist only when the state is not primary; with a primary state
      // the tasks get null and buildRuns counts no histogram.
      if ( !scanState.isPrimary( ) )
         scanLines[ i ] = new BarLine( );
      int scanStart = scanRegion * i;
      int scanEnd = scanStart + scanRegion;
      /* the last task also takes the rows left over by the division */
      if ( i == threads - 1 )
         scanEnd += scanCeil % threads;
      Callable task = new RowScanTask( readers, i, direction, exchanged, threshold, scanInterval, scanFloor, scanStart, scanEnd,
        barRuns.length, runLength, scanLines[ i ] );
      tasks.add( task );
   }
   Callable task;
   // Without an executor the tasks run one after another on this thread. Task exceptions are
   // ignored either way; an interrupt ends the wait and sets the thread's interrupt status again.
   if ( threads != 0 && es != null )
      try
      {
         es.invokeAll( tasks );
      }
      catch ( InterruptedException e )
      {
         Thread.currentThread( ).interrupt( );
      }
   else
      for ( Iterator it = tasks.iterator( ); it.hasNext( ); )
      {
         task = (Callable) it.next( );
         try
         {
            task.call( );
         }
         catch ( Exception ex )
         {
         }
      }
   // Forward and reverse edges are collected from every reader at this threshold, and the per-line
   // runs are cleared before the next direction or level.
   BarReader2 reader;
   for ( int i = 0; i < readers.size( ); i++ )
   {
      reader = (BarReader2) readers.get( i );
      reader.collectBars( true, direction, threshold );
      reader.collectBars( false, direction, threshold );
      reader.clearRuns( );
   }
   // Histograms from every task are merged into the shared state before finishPass, so the
   // adjustment reflects every line of this direction. If adjust gives a different value, the
   // whole direction is scanned again at that value. This recursion ends when adjust returns its
   // input or the state stops being adaptive.
   if ( !scanState.isPrimary( ) )
   {
      for ( int i = 0; i < threads; i++ )
         scanState.merge( scanLines[ i ] );
      scanState.finishPass( );
      if ( scanState.isAdaptive( ) && scanState.adjust( threshold ) != threshold )
         threshold = scanDirection( readers, barRuns, scanState.adjust( threshold ), direction, scanInterval, threads, es );
   }
   return threshold;
}


/**
 * One worker's share of a direction scan: lines from scanStart up to scanCeil (exclusive), with
 * the readers list shared among all tasks and its own BarLine or null.
 */
class RowScanTask
implements Callable
{
   private ArrayList readers;
   private int taskIndex;
   private int direction;
   private boolean exchanged;
   private int threshold;
   private int scanInterval;
   private int scanFloor;
   private int scanStart;
   private int scanCeil;
   private int barRunsLen;
   private int scanLen;
   private BarLine scanState;
   RowScanTask( ArrayList readers, int taskIndex, int direction, boolean exchanged, int threshold, int scanInterval, int scanFloor,
     int scanStart, int scanCeil, int barRunsLen, int scanLen, BarLine scanState )
   {
      this.readers = readers;
      this.taskIndex = taskIndex;
      this.direction = direction;
      this.exchanged = exchanged;
      this.threshold = threshold;
      this.scanInterval = scanInterval;
      this.scanFloor = scanFloor;
      this.scanStart = scanStart;
      this.scanCeil = scanCeil;
      this.barRunsLen = barRunsLen;
      this.scanLen = scanLen;
      this.scanState = scanState;
   }


   @Override
   public Object call( )
   {
      // Run buffers and the intensity line belong to this task alone, so concurrent tasks share
      // only the readers.
      int [ ] localBarRuns = new int [ barRunsLen ];
      int [ ] localBarRuns2 = new int [ barRunsLen ];
      int [ ] levels = new int [ scanLen ];
      BarReader2 reader;
      int interval = scanInterval;
      int holdOff = 0;
      // The step between lines shrinks when decoders report a low quality value and returns to
      // scanInterval later.
      for ( int i = scanStart; i < scanCeil; i += interval )
      {
         int runCount = buildRuns( exchanged ? scanFloor : i, exchanged ? i : scanFloor, localBarRuns, threshold, direction, levels,
           scanState );
         int runCount2 = runCount;
         // At threshold 128, a copy with 1-pixel light gaps merged is also decoded, but only when
         // compactRuns changed the run count.
         if ( threshold == 128 )
         {
            runCount2 = compactRuns( localBarRuns, runCount, localBarRuns2 );
         }
         // Lowest quality value any reader reports for this line; it stays at Integer.MAX_VALUE
         // when no reader reports lower, which counts as a high-quality line.
         int currentDelta = Integer.MAX_VALUE;
         for ( int i2 = 0; i2 < readers.size( ); i2++ )
         {
            reader = (BarReader2) readers.get( i2 );
            int quality = reader.decodeDigit( exchanged ? scanFloor : i, exchanged ? i : scanFloor, runCount, localBarRuns, direction,
              threshold, taskIndex );
            if ( quality < currentDelta )
               currentDelta = quality;
            if ( runCount2 != runCount )
            {
               quality = reader.decodeDigit( exchanged ? scanFloor : i, exchanged ? i : scanFloor, runCount2, localBarRuns2, direction,
                 threshold, taskIndex );
               if ( quality < currentDelta )
                  currentDelta = quality;
            }
            // After each reader decodes the line, its pending results are flushed for both
            // orientations.
            reader.flushPending( i, true, taskIndex );
            reader.flushPending( i, false, taskIndex );
         }
         // Example with scanInterval 4: a best quality of 16 gives 2, which is below 4, so the
         // step drops to 2 and holdOff is set to 8. Every low line resets holdOff to 8; after 8
         // lines in a row with a value of at least 4, the step returns to 4. A quality below 8
         // gives 0, which is raised to 1.
         int delta2 = currentDelta / 8;
         if ( delta2 == 0 )
            delta2 = 1;
         if ( delta2 < scanInterval )
         {
            holdOff = 8;
            if ( delta2 < interval )
               interval = delta2;
         }
         else
            if ( holdOff > 0 )
            {
               holdOff--;
               if ( holdOff == 0 )
                  interval = scanInterval;
            }
      }
      return null;
   }

}


/**
 * Traces one edge pair on a worker; doCandidates selects traceEdgePairAlt, otherwise traceEdgePair
 * runs.
 */
class TraceTask
implements Callable
{
   private BarReader2 reader;
   private BarEdge edge1;
   private BarEdge edge2;
   private int [ ] barRuns;
   private boolean doCandidates;
   TraceTask( BarReader2 reader, BarEdge edge1, BarEdge edge2, int [ ] barRuns, boolean doCandidates )
   {
      this.reader = reader;
      this.edge1 = edge1;
      this.edge2 = edge2;
      // A new zeroed buffer of the same length, not a copy: the trace methods write runs into it,
      // and many tasks run at once.
      this.barRuns = new int [ barRuns.length ];
      this.doCandidates = doCandidates;
   }


   @Override
   public Object call( )
   {
      ArrayList segmentWidths = null;
      HashMap bandWidthMap = null;
      // Width lists are created only for readers that allow retry; the others get null.
      if ( reader.allowsRetry( ) )
      {
         segmentWidths = new ArrayList( );
         bandWidthMap = new HashMap( );
      }
      if ( doCandidates )
         traceEdgePairAlt( reader, edge1, edge2, barRuns, segmentWidths, bandWidthMap );
      else
         traceEdgePair( reader, edge1, edge2, barRuns, segmentWidths, bandWidthMap );
      return null;
   }

}


/**
 * Decodes one edge pair with a single matchSegments call of size 0; used for PDF417, RSS and the
 * postal formats.
 */
class EdgePairTask
implements Callable
{
   private BarReader2 reader;
   private BarEdge edge1;
   private BarEdge edge2;
   private int [ ] barRuns;
   EdgePairTask( BarReader2 reader, BarEdge edge1, BarEdge edge2, int [ ] barRuns )
   {
      this.reader = reader;
      this.edge1 = edge1;
      this.edge2 = edge2;
      // Only Intelligent Mail and PDF417 pairs get their own run buffer; the other formats receive
      // null.
      if ( reader.getFormat( ) == BarCode.INTELLIGENTMAIL || reader.getFormat( ) == BarCode.PDF417 )
         this.barRuns = new int [ barRuns.length ];
      else
         this.barRuns = null;
   }


   @Override
   public Object call( )
   {
      reader.matchSegments( 0, barRuns, edge1, edge2, null, null );
      return null;
   }

}


/* merge one-pixel runs with the runs on either side */

private int compactRuns( int [ ] src, int srcLen, int [ ] barRuns2 )
{
   // Even indices hold light runs and odd indices dark ones, since buildRuns starts with a light
   // run. An odd-index run followed by a light run of 1 is merged with that run and the next dark
   // run. Example: 2,5,1,3,4 with srcLen 5 becomes 2,9,4 and returns 3.
   int trg = 0;
   for ( int src2 = 0; src2 < srcLen; trg++ )
   {
      if ( src2 % 2 == 1 && src[ src2 + 1 ] == 1 )
      {
         barRuns2[ trg ] = src[ src2 ] + 1 + src[ src2 + 2 ];
         src2 += 3;
      }
      else
      {
         barRuns2[ trg ] = src[ src2 ];
         src2++;
      }
   }
   return trg;
}


/* convert bar runs from intensity vector */

final int buildRuns( int column, int row, int [ ] barRuns, int threshold, int direction, int [ ] levels, BarLine scanState )
{
   // Thresholds one image line into run lengths: index 0 counts pixels at or above threshold
   // (light), the runs then alternate, and a zero follows the last run. Returns the number of runs
   // before that zero. Example: intensities 200,200,50,50,50,200 at threshold 128 give 2,3,1 then
   // 0 and return 3; a line that starts dark gives a leading 0.
   int j = 0;
   int runValue = 1;
   barRuns[ 0 ] = 0;
   // Histograms are counted only for a non-primary state; a null state skips them.
   boolean skipHistogram = scanState == null ? true : scanState.isPrimary( );
   if ( direction == 90 )
   {
      this.scanImage.getRowIntensities( row, levels );
      // In passes 1 and 2, the line goes through foundBarFilter.fillRow before counting and
      // thresholding, so the filter's changes apply to both.
      if ( foundBarFilter != null )
         foundBarFilter.fillRow( row, levels );
      for ( int x = 0; x < imageWidth; x++ )
      {
         // Intensity values index the histogram directly, so they must lie within its range.
         if ( !skipHistogram )
            ++scanState.histogram[ levels[ x ] ];
         if ( ( levels[ x ] >= threshold ? 1 : 0 ) != runValue )
         {
            runValue = runValue == 0 ? 1 : 0;
            ++j;
            barRuns[ j ] = 0;
         }
         barRuns[ j ] += 1;
      }
   }
   else
      if ( direction == 270 )
      {
         // Direction 270 reads the same row from the last pixel backwards, so the runs are listed
         // right to left.
         this.scanImage.getRowIntensities( row, levels );
         if ( foundBarFilter != null )
            foundBarFilter.fillRow( row, levels );
         for ( int x = 0; x < imageWidth; x++ )
         {
            if ( !skipHistogram )
               ++scanState.histogram[ levels[ imageWidth - 1 - x ] ];
            if ( ( levels[ imageWidth - 1 - x ] >= threshold ? 1 : 0 ) != runValue )
            {
               runValue = runValue == 0 ? 1 : 0;
               ++j;
               barRuns[ j ] = 0;
            }
            ++barRuns[ j ];
         }
      }
      else
         if ( direction == 180 )
         {
            this.scanImage.getColumnIntensities( column, levels );
            if ( foundBarFilter != null )
               foundBarFilter.fillColumn( column, levels );
            for ( int x = 0; x < imageHeight; x++ )
            {
               if ( !skipHistogram )
                  ++scanState.histogram[ levels[ x ] ];
               if ( ( levels[ x ] >= threshold ? 1 : 0 ) != runValue )
               {
                  runValue = runValue == 0 ? 1 : 0;
                  ++j;
                  barRuns[ j ] = 0;
               }
               ++barRuns[ j ];
            }
         }
         else
         {
            // Direction 360, and any direction value not handled above, reads the column bottom
            // up.
            this.scanImage.getColumnIntensities( column, levels );
            if ( foundBarFilter != null )
               foundBarFilter.fillColumn( column, levels );
            for ( int x = 0; x < imageHeight; x++ )
            {
               if ( !skipHistogram )
                  ++scanState.histogram[ levels[ imageHeight - 1 - x ] ];
               if ( ( levels[ imageHeight - 1 - x ] >= threshold ? 1 : 0 ) != runValue )
               {
                  runValue = runValue == 0 ? 1 : 0;
                  ++j;
                  barRuns[ j ] = 0;
               }
               ++barRuns[ j ];
            }
         }
   // Terminating zero after the last run; j becomes the run count.
   barRuns[ ++j ] = 0;
   // despeckleMore merges, in place, every run of length 1 after the first with the runs on either
   // side. Example: 3,1,4,2 then 0 with j 4 gives 8,2 and j 2.
   if ( despeckleMore )
   {
      int ix = 0;
      for ( int ix2 = 0; ix2 < j; ix++ )
      {
         if ( barRuns[ ix2 + 1 ] == 1 )
         {
            barRuns[ ix ] = 1 + barRuns[ ix2 ] + barRuns[ ix2 + 2 ];
            ix2 += 3;
         }
         else
         {
            barRuns[ ix ] = barRuns[ ix2 ];
            ix2++;
         }
      }
      j = ix;
   }
   return j;
}


/* trace bar runs along line of sight */

final int traceRuns( int ax, int ay, int bx, int by, int [ ] barRuns, int bwLevelA, int bwLevelB )
{
   return traceRunsChecked( ax, ay, bx, by, barRuns, bwLevelA, bwLevelB, true );
}


/* trace bar runs along line of sight, optionally folding isolated pixels into the previous run */

final int traceRunsChecked( int ax, int ay, int bx, int by, int [ ] barRuns, int bwLevelA, int bwLevelB, boolean isolationCheck )
{
   // Walks from a to b in Bresenham steps, sampling an extra pixel on each minor-axis step so the
   // path is 4-connected, and records run lengths. Index 0 counts dark pixels (binary 0), and
   // samples off the image count as light. Returns the number of entries before the terminating
   // zero.
   int bwLevel = bwLevelA;
   int run = 0;
   int runValue;
   // A fixed threshold is used when both levels match, and also whenever the signed sum of the
   // deltas is 0, which keeps the interpolation from dividing by zero.
   boolean constantLevel = bwLevelA == bwLevelB || ( bx - ax ) + ( by - ay ) == 0;
   int deltaX = Math.abs( bx - ax );
   int deltaY = Math.abs( by - ay );
   boolean xDominant = deltaX > deltaY;
   int n = xDominant ? deltaX : deltaY;
   int m = xDominant ? deltaY : deltaX;
   // error starts at half the major length. Each step subtracts the minor length and adds the
   // major length back when the result goes negative, which marks a minor-axis step.
   int error = n / 2;
   int j = ax;
   int k = ay;
   int pixel = 0;
   runValue = barRuns[ 0 ] = 0;
   int prevX = 0;
   int prevY = 0;
   while ( true )
   {
      // The threshold moves linearly from bwLevelA at a to bwLevelB at b by the remaining
      // distance. Example: A 100, B 140 and deltas summing to 40 give 100 at a, 120 when 20
      // remains, and 140 at b.
      if ( !constantLevel )
         bwLevel = ( bwLevelB + ( ( ( bwLevelA - bwLevelB ) * ( bx - j + by - k ) ) / ( bx - ax + by - ay ) ) );
      pixel = j >= 0 && k >= 0 && j < imageWidth && k < imageHeight ? this.getBinaryPixel( j, k, bwLevel ) : 1;
      if ( pixel != runValue )
      {
         runValue = pixel;
         // When the run just ended is one pixel long, is not the first run, and that pixel is
         // isolated, it is folded back: run steps back, and the earlier run absorbs both the lone
         // pixel and the current one. Example: dark 4, a lone light pixel, then dark again gives
         // dark 6 after this sample.
         if ( barRuns[ run ] == 1 && run > 0 && isolationCheck && isIsolatedPixel( prevX, prevY, bwLevel ) )
         {
            run--;
            barRuns[ run ]++;
         }
         else
         {
            run++;
            barRuns[ run ] = 0;
         }
      }
      barRuns[ run ]++;
      prevX = j;
      prevY = k;
      error -= m;
      boolean adjust = false;
      if ( error < 0 )
      {
         adjust = true;
         error += n;
      }
      if ( xDominant )
      {
         if ( j == bx )
            break;
         if ( bx > ax )
            j++;
         else
            j--;
         // Extra sample at the new major coordinate before the minor one changes, so consecutive
         // samples never touch only diagonally.
         if ( adjust )
         {
            pixel = j >= 0 && k >= 0 && j < imageWidth && k < imageHeight ? this.getBinaryPixel( j, k, bwLevel ) : 1;
            if ( pixel != runValue )
            {
               runValue = pixel;
               if ( barRuns[ run ] == 1 && run > 0 && isolationCheck && isIsolatedPixel( prevX, prevY, bwLevel ) )
               {
                  run--;
                  barRuns[ run ]++;
               }
               else
               {
                  run++;
                  barRuns[ run ] = 0;
               }
            }
            barRuns[ run ]++;
            prevX = j;
            prevY = k;
            if ( by > ay )
               k++;
            else
               k--;
         }
      }
      else
      {
         if ( k == by )
            break;
         if ( by > ay )
            k++;
         else
            k--;
         if ( adjust )
         {
            pixel = j >= 0 && k >= 0 && j < imageWidth && k < imageHeight ? this.getBinaryPixel( j, k, bwLevel ) : 1;
            if ( pixel != runValue )
            {
               runValue = pixel;
               if ( barRuns[ run ] == 1 && run > 0 && isolationCheck && isIsolatedPixel( prevX, prevY, bwLevel ) )
               {
                  run--;
                  barRuns[ run ]++;
               }
               else
               {
                  run++;
                  barRuns[ run ] = 0;
               }
            }
            barRuns[ run ]++;
            prevX = j;
            prevY = k;
            if ( bx > ax )
               j++;
            else
               j--;
         }
      }
   }
   // Zero terminator; the returned count includes a first run that may be empty.
   barRuns[ run + 1 ] = 0;
   run++;
   return run;
}


/* trace bar runs along line of sight, sampling three pixels across the line */

final int traceRunsPlain( int start_x, int start_y, int stop_x, int stop_y, int [ ] barRuns, int bw_value1, int bw_value2 )
{
   // Same line walk without the extra minor-step sample, so the path is 8-connected, and without
   // isolated-pixel folding. Each sample combines the pixel with its two neighbours across the
   // major axis and counts as dark only when all three are dark.
   int bw_value3 = bw_value1;
   int run = 0;
   boolean same_color = bw_value1 == bw_value2 || ( stop_x - start_x ) + ( stop_y - start_y ) == 0;
   int Dx = stop_x - start_x;
   if ( Dx < 0 )
      Dx = -Dx;
   int Dy = stop_y - start_y;
   if ( Dy < 0 )
      Dy = -Dy;
   boolean xDominant = false;
   if ( Dx > Dy )
      xDominant = true;
   int n = xDominant ? Dx : Dy;
   int m = xDominant ? Dy : Dx;
   int d = n / 2;
   int x = start_x;
   int y = start_y;
   int b_previous = 0;
   barRuns[ 0 ] = 0;
   while ( true )
   {
      if ( !same_color )
         bw_value3 = ( bw_value2 + ( ( ( bw_value1 - bw_value2 ) * ( stop_x - x + stop_y - y ) ) / ( stop_x - start_x + stop_y - start_y ) ) );
      int b = 1;
      // Samples within one pixel of the border count as light, so the neighbour reads below never
      // leave the image.
      if ( x < 1 || y < 1 || x >= imageWidth - 1 || y >= imageHeight - 1 )
         b = 1;
      else
      {
         b = this.getBinaryPixel( x, y, bw_value3 );
         if ( xDominant )
         {
            b = b + this.getBinaryPixel( x, y - 1, bw_value3 ) + this.getBinaryPixel( x, y + 1, bw_value3 );
            if ( b > 0 )
               b = 1;
         }
         else
         {
            b = b + this.getBinaryPixel( x - 1, y, bw_value3 ) + this.getBinaryPixel( x + 1, y, bw_value3 );
            if ( b > 0 )
               b = 1;
         }
      }
      // b_previous starts at 0, so index 0 counts leading dark samples and stays 0 when the line
      // starts light.
      if ( b != b_previous )
      {
         b_previous = b;
         run++;
         barRuns[ run ] = 0;
      }
      barRuns[ run ]++;
      d -= m;
      boolean minorStep = false;
      if ( d < 0 )
      {
         minorStep = true;
         d += n;
      }
      if ( xDominant )
      {
         if ( x == stop_x )
            break;
         if ( stop_x > start_x )
            x += 1;
         else
            x -= 1;
         if ( minorStep )
         {
            if ( stop_y > start_y )
               y += 1;
            else
               y -= 1;
         }
      }
      else
      {
         if ( y == stop_y )
            break;
         if ( stop_y > start_y )
            y += 1;
         else
            y -= 1;
         if ( minorStep )
         {
            if ( stop_x > start_x )
               x += 1;
            else
               x -= 1;
         }
      }
   }
   barRuns[ run + 1 ] = 0;
   run++;
   return run;
}


/**
 * True only when all eight neighbours differ from the centre at this threshold; pixels on the
 * border rows or columns are never isolated. The checks return as soon as one neighbour matches.
 */
private boolean isIsolatedPixel( int x, int y, int value )
{
   if ( x <= 0 || y <= 0 || x >= imageWidth - 1 || y >= imageHeight - 1 )
      return false;
   int b = this.getBinaryPixel( x, y, value );
   if ( this.getBinaryPixel( x - 1, y - 1, value ) == b )
      return false;
   if ( this.getBinaryPixel( x, y - 1, value ) == b )
      return false;
   if ( this.getBinaryPixel( x + 1, y - 1, value ) == b )
      return false;
   if ( this.getBinaryPixel( x - 1, y, value ) == b )
      return false;
   if ( this.getBinaryPixel( x + 1, y, value ) == b )
      return false;
   if ( this.getBinaryPixel( x - 1, y + 1, value ) == b )
      return false;
   if ( this.getBinaryPixel( x, y + 1, value ) == b )
      return false;
   if ( this.getBinaryPixel( x + 1, y + 1, value ) == b )
      return false;
   return true;
}


/* binary value at image co-ordinate: 0 below the threshold, 1 otherwise */

final int getBinaryPixel( int x, int y, int value )
{
   // Binary sample from scanImage, which is set only in readBars, so this and the helpers below
   // depend on a readBars call having started.
   int p = this.scanImage.getIntensity( x, y );
   return p < value ? 0 : 1;
}


/* get value at image co-ordinate */

final int getIntensity( int x, int y )
{
   // Raw intensity from the same source, so inversion and the default-source option apply here
   // too.
   return this.scanImage.getIntensity( x, y );
}


/**
 * Returns the scan source chosen in readBars, not the constructor's wrapper; the matrix scans and
 * their separated copy are built on it.
 */
BarImageable getImageable( )
{
   return this.scanImage;
}


}
