/*
 * Tests IBJparamSet, which reads parameter set files made of semicolon-separated lines grouped
 * under [Section] headers. One test has main generate Java source from such a file, compiles it
 * with the system compiler into a temporary folder, and drives the generated static fields and
 * methods through reflection. Another reads a set from the class path and checks the parsed Param
 * fields. A third feeds broken sets and checks how each error message starts.
 */
package de.lornerio.pluris;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IBJparamSetTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File write(String name, String text) throws Exception {
    // Writing under src/de/lornerio/gen puts the generated source next to the set file, in the
    // folder that matches the package the class is later loaded from.
    File f = new File(tmp.getRoot(), "src/de/lornerio/gen/" + name);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes("UTF-8"));
    return f;
  }

  @Test
  public void generatedClassCompilesAndWorks() throws Exception {
    // The parameter Top comes before any section, so its section is null. Lines with fewer than
    // nine items are rejected, as the last test shows.
    File set = write("demo.txt", "Top; 5d; 1; O; ; ; ; ; before any section, no default\n"
        + "[General]\n"
        + "Title; 20s; 1; R; \"Demo run\"; ; ; ; run title\n"
        + "Mode; c; 1; O; a; a,b; ; ; mode flag\n"
        + "[Grid]\n"
        + "Nx; 5d; 1; R; 10; ; 1,100; 1,1000; number of cells\n"
        + "Xy; 6.2f; 2; O; 1.0,2.5; ; -inf,+inf; ; point\n");
    IBJparamSet.main(new String[] { set.getPath(), "DemoPrm.java" });
    File java = new File(set.getParentFile(), "DemoPrm.java");
    File out = tmp.newFolder("classes");
    // The compiler returns 0 on success. The classes go to a separate folder, which a fresh class
    // loader serves.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.getPath(), java.getPath()));

    try (URLClassLoader cl = new URLClassLoader(new URL[] { out.toURI().toURL() })) {
      Class<?> c = cl.loadClass("de.lornerio.gen.DemoPrm");
      Method get = c.getMethod("PrmGetValue", String.class);
      Method set2 = c.getMethod("PrmSetValue", String.class, String.class);
      // Section names are stored in lower case. Each PrmParams row holds the lower-case name and
      // the section as written, so row 4 is xy in Grid.
      assertArrayEquals(new String[] { "general", "grid" }, (String[]) c.getField("PrmSections").get(null));
      assertArrayEquals(new String[] { "top", null }, ((String[][]) c.getField("PrmParams").get(null))[0]);
      assertArrayEquals(new String[] { "xy", "Grid" }, ((String[][]) c.getField("PrmParams").get(null))[4]);

      // PrmSetDefaults fills the fields, which are named by the upper-case parameter names. TOP
      // has no default and stays 0.
      c.getMethod("PrmSetDefaults").invoke(null);
      assertEquals("Demo run", c.getField("TITLE").get(null));
      assertEquals('a', c.getField("MODE").get(null));
      assertEquals(10, c.getField("NX").get(null));
      assertEquals(0, c.getField("TOP").get(null));
      assertArrayEquals(new double[] { 1.0, 2.5 }, (double[]) c.getField("XY").get(null), 0.0);
      // PrmGetValue matches names in any case and formats them with the declared format: nx with
      // 5d gives "   10", strings are quoted, and arrays are joined by commas.
      assertEquals("\"Demo run\"", get.invoke(null, "TITLE"));
      assertEquals("a", get.invoke(null, "mode"));
      assertEquals("   10", get.invoke(null, "nx"));
      assertEquals("  1.00,  2.50", get.invoke(null, "xy"));

      // PrmSetValue trims and parses the text, stores it in the field and returns the new value.
      // Both methods return null for unknown names.
      assertEquals(7, set2.invoke(null, "NX", " 7"));
      assertEquals('b', set2.invoke(null, "mode", "b"));
      assertArrayEquals(new double[] { 3.0, 4.5 }, (double[]) set2.invoke(null, "xy", "3, 4.5"), 0.0);
      assertArrayEquals(new double[] { 3.0, 4.5 }, (double[]) c.getField("XY").get(null), 0.0);
      assertEquals("  3.00,  4.50", get.invoke(null, "xy"));
      assertEquals("b", get.invoke(null, "mode"));
      assertNull(set2.invoke(null, "none", "1"));
      assertNull(get.invoke(null, "none"));
    }
  }

  @Test
  public void readsParamSetFromClassPath() throws Exception {
    IBJparamSet ps = new IBJparamSet();
    // params.txt is found on the class path. In the assertions below, empty range ends read as
    // -Double.MAX_VALUE or Double.MAX_VALUE.
    ps.readParamSet(this, "params.txt");
    IBJparamSet.Param dt = ps.getParam("DT");
    assertEquals(IBJparamSet.PTYPE.FLOAT, dt.Type);
    assertEquals(IBJparamSet.USAGE.REQUIRED, dt.Usage);
    assertEquals("Time", dt.Section);
    assertEquals(0.0, dt.Gmin, 0.0);
    assertEquals(Double.MAX_VALUE, dt.Gmax, 0.0);
    assertEquals(0.1, dt.Pmin, 0.0);
    assertEquals(10.0, dt.Pmax, 0.0);
    assertArrayEquals(new String[] { "1.5" }, dt.Default);
    assertEquals("time step", dt.Note);

    IBJparamSet.Param nxy = ps.getParam("nxy");
    assertEquals(IBJparamSet.PTYPE.INT, nxy.Type);
    assertEquals(IBJparamSet.USAGE.OPTIONAL, nxy.Usage);
    assertArrayEquals(new String[] { "10", "20" }, nxy.Default);
    assertEquals(-Double.MAX_VALUE, nxy.Gmin, 0.0);
    assertEquals(100.0, nxy.Gmax, 0.0);
    assertEquals(-Double.MAX_VALUE, nxy.Pmin, 0.0);

    IBJparamSet.Param kind = ps.getParam("kind");
    assertEquals(IBJparamSet.PTYPE.CHAR, kind.Type);
    assertEquals(IBJparamSet.USAGE.EXPERT, kind.Usage);
    assertArrayEquals(new String[] { "u", "v", "w" }, kind.Allowed);
    // Lookups ignore case, and getSection returns the lower-case name. Unknown names give null.
    assertEquals("grid", ps.getSection("GRID"));
    assertNull(ps.getSection("none"));
    assertNull(ps.getParam("none"));
  }

  @Test
  public void rejectsInvalidParamSets() throws Exception {
    String line = "A; s; 1; O; x; ; ; ; note\n";
    String[][] cases = {
      { "[S]\n" + line + "a; d; 1; O; 1; ; ; ; other\n", "duplicate parameter: a" },
      { "[S]\n" + line + "[s]\n", "duplicate section: s" },
      { "[S]\nA; s; 1; O; x; ; ; ;\n", "invalid number of items in line" },
      { "[S]\nA; d; 2; O; 1; ; ; ; note\n", "invalid number of default values in line" },
    };
    // Duplicates are detected regardless of case, eight items instead of nine fail, and a count of
    // 2 needs two defaults. With a null first argument, the name is read as a file path.
    for (String[] c : cases) {
      try {
        new IBJparamSet().readParamSet(null, write("bad.txt", c[0]).getPath());
        fail(c[1]);
      } catch (Exception e) {
        // Only the start of each message is compared, since the rest may name the line.
        assertTrue(e.getMessage(), e.getMessage().startsWith(c[1]));
      }
    }
  }
}
