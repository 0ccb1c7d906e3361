import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Resources, all static. Every resource is a jar root file named by its number. Resource 31 lists
 * the languages, one name a line, and the texts of language i are resource 32 + i, a text a line,
 * line k being text id k.
 */
public final class ImageLoader {
  /**
   * The texts of language i are resource LANGUAGES + 1 + i.
   */
  private static final int LANGUAGES = 31;
  private static String[] languages;
  private static String[] texts;
  private static int initLanguage = -1;

  public static final Image loadImage(int i) {
    try {
      // Null when the resource is missing or is not a decodable image.
      return Image.createImage("/" + i);
    }
    catch (Exception exception) {
      return null;
    }
  }

  public static final byte[] loadBytes(int i) {
    try {
      InputStream in = ImageLoader.class.getResourceAsStream("/" + i);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int n;
      // read returns -1 at the end. A missing resource makes in null, which throws and gives null.
      while ((n = in.read(buffer)) > 0) {
        out.write(buffer, 0, n);
      }
      in.close();
      return out.toByteArray();
    }
    catch (Exception exception) {
      return null;
    }
  }

  /**
   * The top bit of id is cleared to get the resource number, so 0x80000018 opens "/24".
   */
  public static final DataInputStream openStream(int id) {
    // Null when no such resource exists.
    InputStream in = ImageLoader.class.getResourceAsStream("/" + (id & 0x7FFFFFFF));
    return in == null ? null : new DataInputStream(in);
  }

  private static String[] readLines(int i) {
    try {
      // Lines end at \n only, so a \r before it stays in the text. A missing resource gives an
      // empty array.
      return new String(loadBytes(i), "UTF-8").split("\n");
    }
    catch (Exception exception) {
      return new String[0];
    }
  }

  /**
   * Reads the language list and the texts of the language in slot 2.
   */
  public static final void init() {
    languages = readLines(LANGUAGES);
    initLanguage = Rng.getSlot(2);
    selectLanguage(initLanguage);
  }

  public static final String[] listLanguages() {
    return languages;
  }

  public static final void selectLanguage(int i) {
    // Language 0 reads "/32".
    texts = readLines(LANGUAGES + 1 + i);
  }

  /**
   * The language that init loaded from slot 2, or -1 before init.
   */
  public static final int savedLanguage() {
    return initLanguage;
  }

  public static final void release() {
    texts = null;
  }

  public static final String getText(int id) {
    return texts[id];
  }

  /**
   * Puts args[k] in place of each {k}.
   */
  public static final String formatText(int id, String[] args) {
    String text = getText(id);
    for (int k = 0; k < args.length; ++k) {
      String key = "{" + k + "}";
      // The search resumes after the inserted argument, so an argument that contains {k} is not
      // replaced again. "{0} of {0}" with "3" gives "3 of 3".
      for (int at = text.indexOf(key); at != -1; at = text.indexOf(key, at + args[k].length())) {
        text = text.substring(0, at) + args[k] + text.substring(at + key.length());
      }
    }
    return text;
  }
}
