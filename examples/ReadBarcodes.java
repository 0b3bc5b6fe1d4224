import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Properties;
import javax.imageio.ImageIO;
import lorvitra.bars.BarCode;
import lorvitra.bars.BarReader;
import lorvitra.bars.ReadOptions;

/**
 * Reads the barcodes in an image:
 * java -cp target/classes examples/ReadBarcodes.java IMAGE NAME... [key=value...]
 * Each NAME is a boolean field of ReadOptions to set (code128, codeQR, readSouth, plus5, ...). A
 * key=value whose key is a field of ReadOptions sets that field; any other goes into xOptions.
 */
public class ReadBarcodes {
  public static void main(String[] args) throws Exception {
    BufferedImage image = ImageIO.read(new File(args[0]));
    ReadOptions ro = new ReadOptions();
    for (int i = 1; i < args.length; i++) {
      int eq = args[i].indexOf('=');
      String key = eq < 0 ? args[i] : args[i].substring(0, eq);
      Field field = null;
      try {
        field = ReadOptions.class.getField(key);
      } catch (NoSuchFieldException e) {
      }
      if (eq < 0)
        field.setBoolean(ro, true);
      else if (field == null) {
        if (ro.xOptions == null)
          ro.xOptions = new Properties();
        ro.xOptions.setProperty(key, args[i].substring(eq + 1));
      } else if (field.getType() == int.class)
        field.setInt(ro, Integer.parseInt(args[i].substring(eq + 1)));
      else
        field.setBoolean(ro, Boolean.parseBoolean(args[i].substring(eq + 1)));
    }
    try {
      for (BarCode code : new BarReader(image).readBars(ro)) {
        Rectangle r = code.getBoundingRect();
        System.out.println(code.getSymbologyAsString() + " " + code.getString() + " "
            + r.x + "," + r.y + " " + r.width + "x" + r.height);
      }
    } catch (IllegalArgumentException e) {
      System.out.println(e.getMessage());
    }
  }
}
