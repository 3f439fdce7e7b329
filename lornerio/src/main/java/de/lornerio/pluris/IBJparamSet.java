/*
 * Reads a text description of parameters into two ordered maps and then writes a Java class with
 * static fields for them, next to the description file. In the file, sections appear in brackets
 * and each parameter line has nine semicolon-separated fields. The generated class holds tables of
 * section and parameter names, a method that sets defaults, setter and getter methods keyed by
 * parameter name, and a string unquote helper. The maps keep file order, and that order fixes the
 * order of everything written. readParamSet must run before getParam or getSection return
 * anything; makeHeaderFile calls it itself, and main drives the whole run from two arguments.
 */
package de.lornerio.pluris;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Locale;

public class IBJparamSet {
  /**
   * When set, progress and URL lookup failures are printed to standard output.
   */
  public static boolean DEBUG = false;

  // possible usage values
  public enum USAGE {
    OPTIONAL, REQUIRED, EXPERT
  };

  // possible data types
  public enum PTYPE {
    STRING, CHAR, INT, FLOAT
  };

  // hashmap with all parameters
  private LinkedHashMap<String,Param> hmparam;
  /**
   * Keys and values are both the lowercased section names, in file order; the values become the
   * PrmSections table.
   */
  private LinkedHashMap<String,String> hmsec;

  /**
   * One parameter line of the description file. Size 1 makes a scalar field, and any other size
   * makes an array. Default and Allowed stay null when their field is empty. Format is a printf
   * conversion without the leading percent sign.
   */
  public class Param {
    public String    Section;
    public String    Name;
    public String    Format;
    public String    Note;
    public int       Size;
    public USAGE     Usage;
    public PTYPE     Type;
    public String[]  Default; // size of default array must be Size
    public String[]  Allowed;
    public double    Gmin,Gmax;
    public double    Pmin,Pmax;
  }

  // return parameter to given name;
  public Param getParam(String name) {
    // Keys are stored lowercased, so lookup ignores case; the result is null before the first
    // readParamSet or for an unknown name.
    return hmparam != null ? hmparam.get(name.toLowerCase()) : null;
  }

  // return section's name
  public String getSection(String name) {
    return hmsec != null ? hmsec.get(name.toLowerCase()) : null;
  }

  // unquote string
  private String unquote(String s) {
    // Strips one leading quote and, if present, one trailing quote: "ab" quoted gives ab, a lone
    // opening quote before ab gives ab, and a single quote character gives an empty string. Text
    // that does not start with a quote is returned unchanged.
    if (s == null) return null;
    int l   = s.length();
    if (l < 1 || s.charAt(0) != '"') return s;
    if (s.charAt(l - 1) == '"') l--;
    return (l > 1) ? s.substring(1, l) : "";
  }

  // quote string
  private String quote(String s) {
    if (s == null) return null;
    // Unquoting first keeps an already quoted value from getting doubled quotes.
    return "\"" + unquote(s) + "\"";
  }

  // Java type of a parameter's values
  private static String javaType(PTYPE t) {
    // FLOAT, and any type not matched before it, maps to double.
    return t == PTYPE.CHAR ? "char" : t == PTYPE.INT ? "int" : t == PTYPE.STRING ? "String" : "double";
  }

  // given an object and a filename this method returns URL for this filename
  private URL getURL(Object obj, String name) {
    URL u = null;
    if (obj == null) {
      try {
        // toURL does not check that the file exists, so a missing file only shows up when the
        // stream is opened.
        u = new File(name).toURI().toURL();
      } catch(Exception e) {
        if (DEBUG) System.out.printf("URL: no url via name.\n");
        u = null;
      }
    }
    if (u == null) {
      try {
        // If obj is null, getClass throws; the catch turns that into null so the classpath-root
        // lookup below still runs. Otherwise the name resolves relative to obj's class package
        // unless it starts with a slash.
        u = obj.getClass().getResource(name);
      } catch(Exception e) {
        if (DEBUG) System.out.printf("URL: no url via given object.\n");
        u = null;
      }
    }
    if (u == null) {
      try {
        // The leading slash makes the name absolute from the classpath root, for example inside
        // the jar.
        u = IBJparamSet.class.getResource("/" + name);
      }
      catch(Exception e) {
        if (DEBUG) System.out.printf("URL: no url via IBJparamSet object.\n");
        u = null;
      }
    }
    return u;
  }
 
  /*
   * Read the parameter set 'name' (a text file with basic format information)
   * Required in order to create a header file.
   * The local input directory as well as the jar file can be used to locate the
   * file.
   */
  public void readParamSet(Object obj, String name) throws Exception {
    // clean default Hashmap for new values
    if (hmparam == null) hmparam = new LinkedHashMap<String,IBJparamSet.Param>();
    else hmparam.clear();
    if (hmsec == null) hmsec = new LinkedHashMap<String,String>();
    else hmsec.clear();

    // obtain URL for given input
    URL url = getURL(obj, name);
    if (url == null) throw new Exception("can't get URL for parameter set " + name);
    URLConnection urlc = url.openConnection();

    // get BufferedReader to read content
    BufferedReader br = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
    
    String sec = null;
    String line;
    // Blank lines are skipped. A '#' comment is recognised only in the first column, because the
    // untrimmed line is tested.
    while ((line = br.readLine()) != null) {
      if (line.trim().length() == 0) continue;
      if (line.startsWith("#")) continue;
      if (line.startsWith("[")) {
        // A header without ']' makes substring throw. The stored key is lowercased, but sec keeps
        // the file's case for the parameters that follow.
        sec = line.substring(1, line.indexOf("]"));
        if (hmsec.get(sec.toLowerCase()) != null) throw new Exception("duplicate section: " + sec);
        hmsec.put(sec.toLowerCase(),sec.toLowerCase()); // add to section group
        continue;
      }

      // split line into ;-separated fields
      String[] sa = line.split("[;]");
      // split drops trailing empty strings, so a line whose last fields are empty yields fewer
      // than nine items and is rejected.
      if (sa.length != 9) throw new Exception("invalid number of items in line: " + line);
      for (int i = 0; i < sa.length; i++) sa[i] = sa[i].trim();
      
      Param p = new Param();
      p.Section = sec;
      int col = 0;
      
      // Name
      p.Name = sa[col++].toLowerCase();
      // The parameter is entered before its other fields are parsed; any later parse error aborts
      // the whole read anyway.
      if (hmparam.get(p.Name.toLowerCase()) != null) throw new Exception("duplicate parameter: " + p.Name);
      
      // enter parameter
      hmparam.put(p.Name,p);

      // Format
      p.Format = sa[col++].trim();
      // The type follows the conversion letter: "8.3f" and "e" give FLOAT, "5d" gives INT, "c"
      // gives CHAR, and anything else, such as "10s", gives STRING.
      if (p.Format.endsWith("f") || p.Format.endsWith("e")) p.Type = PTYPE.FLOAT;
      else if (p.Format.endsWith("d")) p.Type = PTYPE.INT;
      else if (p.Format.endsWith("c")) p.Type = PTYPE.CHAR;
      else p.Type = PTYPE.STRING;

      // Size
      p.Size = Integer.parseInt(sa[col++].trim());
      
      // Usage
      if      (sa[col].equals("O")) p.Usage = USAGE.OPTIONAL;
      else if (sa[col].startsWith("R")) p.Usage = USAGE.REQUIRED;
      else p.Usage = USAGE.EXPERT;
      // Usage is OPTIONAL only for exactly "O" and REQUIRED for anything starting with "R"; every
      // other value, including an empty field, gives EXPERT.
      col++;
      
      // Default
      if (!sa[col].isEmpty()) {
        // Default values are comma-separated and their count must equal Size, for example "1,2,3"
        // for Size 3. The pieces are not trimmed here.
        p.Default = new String[p.Size];
        String[] saa = sa[col].split("[,]");
        if (saa.length != p.Size) throw new Exception("invalid number of default values in line: " + line);
        System.arraycopy(saa, 0, p.Default, 0, p.Size);
      }
      col++;
      
      // Allowed
      if (!sa[col].isEmpty()) {
        // Allowed values are kept as split, with any count.
        String[] saa = sa[col].split("[,]");
        p.Allowed = new String[saa.length];
        System.arraycopy(saa, 0, p.Allowed, 0, saa.length);
      }
      col++;
      
      // An empty range field leaves the full double range.
      p.Gmin = -Double.MAX_VALUE;
      p.Gmax = +Double.MAX_VALUE;
      p.Pmin = -Double.MAX_VALUE;
      p.Pmax = +Double.MAX_VALUE;
      
      // Field 6 fills Gmin/Gmax and field 7 fills Pmin/Pmax. A non-empty field must hold two
      // comma-separated bounds, so "0,+inf" gives min 0 and max Double.MAX_VALUE; a single bound
      // makes saa[1] throw.
      for (int i = 0; i < 2; i++) {
        if (sa[col].trim().length() != 0) {
          String[] saa = sa[col].split("[,]");
          for (int j = 0; j < 2; j++) {
            double d = 0d;
            if (saa[j].trim().equalsIgnoreCase("-inf")) {
              d = -Double.MAX_VALUE;
            }
            else if (saa[j].trim().equalsIgnoreCase("+inf")) {
              d = +Double.MAX_VALUE;
            }
            else {
              d = Double.parseDouble(saa[j].trim().replace(',', '.'));
            }
            if (i == 0) {
              if (j == 0) {
                p.Gmin = d;
              }
              else {
                p.Gmax = d;
              }
            }
            else {
              if (j == 0) {
                p.Pmin = d;
              }
              else {
                p.Pmax = d;
              }
            }
          }
        }
        col++;
      }
      
      // Notes
      p.Note = sa[col];
      
      // help GC
      sa = null;
      line = null;
    }
    
    br.close();
    
    if (DEBUG) System.out.printf("%s: %d parameters read.\n", name, hmparam.size());
  }
  
  
  // make header file
  private void makeHeaderFile(String fnin, String name) throws Exception {
    StringBuilder sb = new StringBuilder();
    
    File fin = new File(fnin);
    // The generated source is written into the same directory as the description file.
    File fout = new File(fin.getParent(), name);

    // get parameter set
    readParamSet(null,fnin);
    if (DEBUG) System.out.printf("makeHeaderFile: %d parameters read.\n", hmparam.size());
    
    // write javafile
    BufferedWriter bw = new BufferedWriter(new FileWriter(fout));
    
    // write package
    String s = fin.getAbsoluteFile().getParentFile().getCanonicalPath();
    // The package is the input directory path from "de/lornerio" on with separators turned into
    // dots, e.g. .../src/de/lornerio/pluris gives de.lornerio.pluris.
    int ii = s.indexOf("de" + File.separator + "lornerio");
    if (ii < 0) throw new Exception("can't locate package information from path");
    s = s.substring(ii).replace(File.separatorChar,'.');
    bw.write("package " + s + ";");
    bw.newLine();
    bw.newLine();
    
    // write classdefinition
    ii = name.indexOf(".java");
    if (ii < 0) throw new Exception("can't locate class name from name");
    // The class name is the output name up to ".java", so "Prm.java" gives class Prm.
    s = name.substring(0, ii);
    bw.write("public class " + s + " {");
    bw.newLine();
    bw.newLine();

    // write parameter definitions
    for (String keys : hmparam.keySet()) {
      Param p = hmparam.get(keys);
      // Only Size 1 gives a scalar; a parameter "dt" with Size 3 and format "f" becomes a line
      // like "public static double[]  DT;   // note".
      String ss = (p.Size == 1 ? "" : "[]");
      String nn = p.Name.toUpperCase();
      String tt = javaType(p.Type);
      bw.write(String.format("  public static %-6s%s  %s;   // %s",
                             tt, ss, nn, p.Note));
      bw.newLine();
    }
    bw.newLine();

    // write PrmSectionsDefinition
    sb.setLength(0);
    sb.append("  public static String[] PrmSections = {");
    for (String key : hmsec.keySet()) {
      // Entries are quoted and comma-joined, for example { "grid", "time" }, and are lowercased;
      // an empty map gives { }.
      sb.append(sb.toString().endsWith("{") ? " " : ", ").append(quote(hmsec.get(key).trim()));
    }
    sb.append(" };");
    bw.write(sb.toString());
    bw.newLine();
    bw.newLine();
    
    // write PrmParams definitions
    sb.setLength(0);
    sb.append("  public static String[][] PrmParams = {");
    for (String keys : hmparam.keySet()) {
      // Each pass writes the previously built line and then builds the current entry, so the first
      // pass writes the table header. The last entry stays buffered so its trailing comma can be
      // cut after the loop.
      bw.write(sb.toString());
      bw.newLine();
      sb.setLength(0);
      sb.append("    { ").append(quote(hmparam.get(keys).Name.trim()));
      // A parameter before any section header gets a null section.
      sb.append(", ").append(hmparam.get(keys).Section == null ? "null" : quote(hmparam.get(keys).Section.trim()));
      sb.append(" },");
    }
    // write without trailing comma
    bw.write(sb.toString().substring(0, sb.toString().length() - 1));
    bw.newLine();
    bw.write("  };");
    bw.newLine();
    bw.newLine();
    
    // write default method
    bw.write("  public static void PrmSetDefaults() {");
    bw.newLine();
    
    // write default assignments
    for (String keys : hmparam.keySet()) {
      Param p = hmparam.get(keys);
      if (p.Default == null) continue; // no default given
      String nn = p.Name.toUpperCase();
      String tt = javaType(p.Type);
      sb.setLength(0);
      // The name is padded to five characters; arrays get an initializer such as DT    = new
      // double[] { 1.0 , 2.0 };
      sb.append("    ").append(String.format("%-5s = ", nn));
      if (p.Size > 1) sb.append("new " + tt + "[] { ");
      for (int i = 0; i < p.Size; i++) {
        if (i > 0) sb.append(" , ");
        if (p.Type == PTYPE.CHAR) {
          // A CHAR default uses only the first character of its value, written as a char literal.
          sb.append("'").append(String.format("%" + p.Format, p.Default[i].charAt(0)).trim()).append("'");
        }
        else if (p.Type == PTYPE.STRING) {
          // The value is requoted as a literal, formatted with the parameter's width, and trimmed
          // so padding does not end up inside the source.
          sb.append(String.format("%" + p.Format, "\"" + unquote(p.Default[i]) + "\"").trim());
        }
        else if (p.Type == PTYPE.INT) {
          sb.append(String.format("%" + p.Format, Integer.parseInt(p.Default[i].trim())).trim());
        }
        else {
          // Each value goes through its own format and is then trimmed: "2" with format "8.3f"
          // gives "   2.000" and then 2.000. A decimal comma is turned into a point first.
          sb.append(String.format("%" + p.Format, Double.parseDouble(p.Default[i].trim().replace(',', '.'))).trim());
        }
      }
      if (p.Size > 1) sb.append(" }");
      sb.append(";");
      bw.write(sb.toString());
      bw.newLine();
    }

    bw.write("  }");
    bw.newLine();
    bw.newLine();
    
    // write SetValue method
    bw.write("  public static Object PrmSetValue(String name, String value) throws Exception {");
    bw.newLine();
    bw.write("    Object ov = null;");
    bw.newLine();
    boolean first = true;
    
    // An if/else-if chain over the lowercased names is written, so the generated setter matches
    // names without regard to case and returns null for an unknown name.
    for (String keys : hmparam.keySet()) {
      Param p = getParam(keys);
      if (first) {
        bw.write("    if (name.equalsIgnoreCase(\"" + keys + "\")) {");
        first = false;
      }
      else {
        bw.write("    else if (name.equalsIgnoreCase(\"" + keys + "\")) {");
      }
      bw.newLine();
      
      // An array takes comma-separated values, one per element, each set as a scalar is; ov is the
      // array.
      String nn = p.Name.toUpperCase(), vv = "value";
      if (p.Size > 1) {
        String tt = javaType(p.Type);
        bw.write("      String[] va = value.split(\"[,]\");");
        bw.newLine();
        bw.write("      " + nn + " = new " + tt + "[" + p.Size + "];");
        bw.newLine();
        // The generated loop always reads Size items; a value with fewer commas throws at run
        // time, and extra items are ignored.
        bw.write("      for (int i = 0; i < " + p.Size + "; i++) {");
        bw.newLine();
        nn += "[i]";
        vv = "va[i]";
      }
      if (p.Type == PTYPE.CHAR) {
        bw.write("      " + nn + " = " + vv + ".charAt(0);");
        bw.newLine();
        // For CHAR and STRING, ov is the parsed input itself; for INT and FLOAT it is the field
        // value just assigned, boxed.
        bw.write("      ov = " + vv + ".charAt(0);");
        bw.newLine();
      }
      else if (p.Type == PTYPE.STRING) {
        bw.write("      " + nn + " = " + vv + ";");
        bw.newLine();
        bw.write("      ov = " + vv + ";");
        bw.newLine();
      }
      else if (p.Type == PTYPE.INT) {
        bw.write("      " + nn + " = Integer.parseInt(" + vv + ".trim());");
        bw.newLine();
        bw.write("      ov = " + nn + ";");
        bw.newLine();
      }
      else {
        bw.write("      " + nn + " = Double.parseDouble(" + vv + ".trim().replace(',', '.'));");
        bw.newLine();
        bw.write("      ov = " + nn + ";");
        bw.newLine();
      }
      if (p.Size > 1) {
        bw.write("      }");
        bw.newLine();
        // For arrays, ov is replaced by the new array after the element loop.
        bw.write("      ov = " + p.Name.toUpperCase() + ";");
        bw.newLine();
      }
      
      bw.write("    }");
      bw.newLine();
    }
    
    bw.write("    return ov;");
    bw.newLine();
    bw.write("  }");
    bw.newLine();
    bw.newLine();
    
    // Writes a copy of the private unquote logic so the generated getter can strip quotes from
    // string fields.
    bw.write("  public static String Unquote(String s) {");
    bw.newLine();
    bw.write("    if (s == null) return null;");
    bw.newLine();
    bw.write("    int l = s.length();");
    bw.newLine();
    bw.write("    if (l < 1 || s.charAt(0) != '\\\"') return s;");
    bw.newLine();
    bw.write("    if (s.charAt(l - 1) == '\\\"') l--;");
    bw.newLine();
    bw.write("    String t = (l > 1) ? s.substring(1, l) : \"\";");
    bw.newLine();
    bw.write("    return t;");
    bw.newLine();
    bw.write("  }");
    bw.newLine();
    bw.newLine();
    
    // write GetValue method
    bw.write("  public static String PrmGetValue(String name) throws Exception {");
    bw.newLine();
    bw.write("    String s = null;");
    bw.newLine();
    
    first = true;
    for (String keys : hmparam.keySet()) {
      Param p = getParam(keys);
      if (first) {
        bw.write("    if (name.equalsIgnoreCase(\"" + keys + "\"))");
        first = false;
      }
      else {
        bw.write("    else if (name.equalsIgnoreCase(\"" + keys + "\"))");
      }
      bw.newLine();
      
      // An array gives its elements, each formatted as a scalar is, joined by commas.
      String nn = p.Name.toUpperCase() + (p.Size > 1 ? "[i]" : "");
      String ss;
      if (p.Type == PTYPE.STRING) {
        // String fields are unquoted, formatted, trimmed and then wrapped in quotes again; other
        // types are formatted without trimming.
        ss = "\"\\\"\"+String.format(\"%" + p.Format + "\", Unquote(" + nn + ")).trim()+\"\\\"\"";
      }
      else {
        ss = "String.format(\"%" + p.Format + "\", " + nn + ")";
      }
      // Array getters iterate over the array's actual length rather than Size and join the
      // formatted elements with commas.
      if (p.Size > 1) ss = "java.util.stream.IntStream.range(0, " + p.Name.toUpperCase() + ".length).mapToObj(i -> "
                           + ss + ").collect(java.util.stream.Collectors.joining(\",\"))";
      bw.write("      s = " + ss + ";");
      bw.newLine();
    }
    bw.write("    return s;");
    bw.newLine();
    bw.write("  }");
    bw.newLine();
    bw.newLine();

    bw.write("}");
    bw.close();
    
    if (DEBUG) System.out.printf("%s written.\n",fout.getAbsolutePath());
  }
  
  public static void main(String[] args) {
    // The English locale makes the formats used for defaults and getters write a decimal point.
    Locale.setDefault(Locale.ENGLISH);
    IBJparamSet ps = new IBJparamSet();
    try {
      // args[0] is the description file path and args[1] is the output file name, such as
      // "Prm.java"; a missing argument throws and lands in the catch.
      ps.makeHeaderFile(args[0], args[1]);
    }
    catch (Exception e) {
      // Every failure, including a bad input line, is printed to standard output and ends the run
      // without writing further.
      e.printStackTrace(System.out);
    }
  }

}
