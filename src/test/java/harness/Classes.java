package harness;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/** Compiles test classes for the phone (--release 8) and loads classes the programs wrote. */
public final class Classes {
	private Classes() {
	}

	/** Compiles one source of the default package and returns the class file's bytes. */
	public static byte[] compile(String className, String source) throws Exception {
		File dir = Files.createTempDirectory("classes").toFile();
		File src = new File(dir, className + ".java");
		Files.write(src.toPath(), source.getBytes(StandardCharsets.UTF_8));
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		int rc = javac.run(null, null, null, Arrays.asList("--release", "8", "-encoding", "UTF-8", "-d", dir.getPath(), src.getPath())
				.toArray(new String[0]));
		if (rc != 0) {
			throw new AssertionError("javac failed");
		}
		return Files.readAllBytes(new File(dir, className + ".class").toPath());
	}

	/** Defines the class from its bytes (the JVM verifies it) and calls a static no-argument method. */
	public static Object call(byte[] classBytes, String className, String method) throws Exception {
		ClassLoader loader = new ClassLoader(Classes.class.getClassLoader()) {
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				if (!name.equals(className)) {
					throw new ClassNotFoundException(name);
				}
				return defineClass(name, classBytes, 0, classBytes.length);
			}
		};
		return Class.forName(className, true, loader).getMethod(method).invoke(null);
	}
}
