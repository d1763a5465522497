/*
 * Installs a platform-specific script-runner executable from classpath resources into a per-user
 * cache directory, then checks its SHA-256 against a bundled properties manifest, makes it
 * executable and runs it once with --help as a health check. Static platform helpers choose both
 * the cached file name and the resource path, so the constructor and initialize agree on which
 * binary is meant. initialize runs in a fixed order: reject unsupported platforms, prepare a
 * private directory, look up the expected checksum, re-extract only when needed, verify, set
 * permissions, then health-check. A marker file next to the runner records the checksum of the
 * last good extraction.
 */
package org.cytoscape.cychat.internal.sandbox.python;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.cytoscape.cychat.internal.runtime.FilePermissionSupport;

public final class ScriptRunnerManager {

    private static final Logger LOG = Logger.getLogger(ScriptRunnerManager.class.getName());
    /**
     * Keys in this manifest take the form "<runner file name>.sha256", for example
     * "script-runner-linux-x86_64.sha256".
     */
    static final String CHECKSUM_RESOURCE_PATH = "python/script-runner-checksums.properties";
    /**
     * Holds the lowercase hex checksum written after an extraction has passed verification.
     */
    private static final String MARKER_FILE_NAME = ".runner-sha256";

    private final Path cacheDir;
    private final Path runnerPath;
    private final Path markerPath;

    public ScriptRunnerManager() {
        // The default cache is <user.home>/.cytoscape-ai/python-runner.
        this(Path.of(System.getProperty("user.home"), ".cytoscape-ai", "python-runner"));
    }

    public ScriptRunnerManager(Path cacheDir) {
        this.cacheDir = cacheDir;
        // The runner name is fixed from the current platform at construction; on an unsupported
        // platform it falls back to the Linux name, but initialize rejects such platforms before
        // using it.
        this.runnerPath = cacheDir.resolve(runnerFileName());
        this.markerPath = cacheDir.resolve(MARKER_FILE_NAME);
    }

    public Path getRunnerPath() {
        return runnerPath;
    }

    Path getCacheDir() {
        return cacheDir;
    }

    /**
     * Ensure the script-runner binary is available and executable.
     *
     * @throws Exception if the runner cannot be initialized or fails health check
     */
    public void initialize() throws Exception {
        String osName = System.getProperty("os.name", "unknown");
        String osArch = System.getProperty("os.arch", "unknown");

        // This check comes before any directory is created or any resource is read.
        if (!isSupportedPlatform()) {
            throw new UnsupportedOperationException(
                "Bundled script-runner is not available for this platform. "
                + "Supported: Linux x86_64, Windows x86_64, macOS aarch64, macOS x86_64. "
                + "Detected: " + osName + " " + osArch);
        }

        String selectedRunner = runnerFileName();
        LOG.info("Detected OS: " + osName);
        LOG.info("Detected architecture: " + osArch);
        LOG.info("Selected runner: " + selectedRunner);

        FilePermissionSupport.ensurePrivateDirectory(cacheDir);
        String expectedSha256 = expectedRunnerSha256();

        // The new copy is verified before the marker is written, so a bad copy never gets a marker
        // that matches.
        if (needsExtraction(expectedSha256)) {
            extractRunner();
            verifyExtractedRunner(expectedSha256);
            writeMarker(expectedSha256);
        }
        // Runs on both paths, so initialize never goes on to execute a file whose digest differs
        // from the manifest.
        verifyExtractedRunner(expectedSha256);

        // Permissions are applied on every call, not only after a fresh extraction.
        makeExecutable(runnerPath);
        healthCheck();
    }

    public static boolean isLinuxX86_64() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = normalizedArch();
        // normalizedArch maps both "amd64" and "x86_64" to "x86-64", so either JVM spelling
        // matches here.
        return os.contains("linux") && arch.equals("x86-64");
    }

    public static boolean isWindowsX86_64() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = normalizedArch();
        // A substring test on the lowercased name, so "Windows 11" matches through "win".
        return os.contains("win") && arch.equals("x86-64");
    }

    public static boolean isMacOsAarch64() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        // Uses the raw arch rather than normalizedArch, and accepts either "aarch64" or "arm64".
        return os.contains("mac") && (arch.contains("aarch64") || arch.contains("arm64"));
    }

    public static boolean isMacOsIntel() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = normalizedArch();
        return os.contains("mac") && arch.equals("x86-64");
    }

    public static boolean isSupportedPlatform() {
        return isLinuxX86_64() || isWindowsX86_64() || isMacOsAarch64() || isMacOsIntel();
    }

    public static String normalizedArch() {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        // For example "AMD64" becomes "amd64" and then "x86-64"; any other value, such as
        // "aarch64", is returned lowercased as it is.
        if (arch.equals("amd64") || arch.equals("x86_64")) return "x86-64";
        return arch;
    }

    /**
     * Checks run in a fixed order, Windows, then macOS ARM, then macOS Intel, and anything else
     * gets the Linux name; resourcePath must keep the same order and names.
     */
    public static String runnerFileName() {
        if (isWindowsX86_64()) {
            return "script-runner-windows-x86_64.exe";
        }
        if (isMacOsAarch64()) {
            return "script-runner-macos-aarch64";
        }
        if (isMacOsIntel()) {
            return "script-runner-macos-x86_64";
        }
        return "script-runner-linux-x86_64";
    }

    public static String resourcePath() {
        if (isWindowsX86_64()) {
            return "python/script-runner-windows-x86_64.exe";
        }
        if (isMacOsAarch64()) {
            return "python/script-runner-macos-aarch64";
        }
        if (isMacOsIntel()) {
            return "python/script-runner-macos-x86_64";
        }
        return "python/script-runner-linux-x86_64";
    }

    static String expectedRunnerSha256() throws IOException {
        return expectedSha256For(runnerFileName());
    }

    /**
     * Throws IOException when the key is absent or blank, and trims and lowercases the value so it
     * compares equal to the lowercase output of toHex.
     */
    public static String expectedSha256For(String fileName) throws IOException {
        Properties props = loadChecksumProperties();
        String checksum = props.getProperty(fileName + ".sha256");
        if (checksum == null || checksum.trim().isEmpty()) {
            throw new IOException("Missing bundled checksum for " + fileName);
        }
        return checksum.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Answers true whenever there is doubt: a missing or non-regular runner, a missing marker, a
     * marker that differs, a file digest that differs, or any I/O error along the way. A marker
     * mismatch short-circuits before the whole binary is hashed.
     */
    private boolean needsExtraction(String expectedSha256) {
        try {
            if (!Files.exists(runnerPath) || !Files.isRegularFile(runnerPath)) {
                return true;
            }
            if (!Files.exists(markerPath)) {
                return true;
            }
            String marker = Files.readString(markerPath, StandardCharsets.UTF_8).trim();
            if (!expectedSha256.equals(marker)) {
                return true;
            }
            return !expectedSha256.equals(sha256(runnerPath));
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * The manifest is reloaded from the classpath on each call, and a missing resource becomes an
     * IOException.
     */
    private static Properties loadChecksumProperties() throws IOException {
        Properties props = new Properties();
        try (InputStream in = ScriptRunnerManager.class.getClassLoader().getResourceAsStream(CHECKSUM_RESOURCE_PATH)) {
            if (in == null) {
                throw new IOException("Bundled checksum manifest not found in resources: " + CHECKSUM_RESOURCE_PATH);
            }
            props.load(in);
        }
        return props;
    }

    private void extractRunner() throws IOException {
        // The temp file sits in the same directory, for example script-runner-linux-x86_64.tmp,
        // and REPLACE_EXISTING overwrites any left over from an earlier attempt.
        Path tmp = runnerPath.resolveSibling(runnerPath.getFileName() + ".tmp");
        try (InputStream in = openResource()) {
            Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
        }
        try {
            // An atomic move means the runner path never holds a partly copied file where the file
            // system supports it; otherwise it falls back to a plain replacing move.
            FilePermissionSupport.movePrivate(tmp, runnerPath,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            FilePermissionSupport.movePrivate(tmp, runnerPath, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The caller owns and must close the returned stream; extractRunner does this with
     * try-with-resources.
     */
    private InputStream openResource() throws IOException {
        String path = resourcePath();
        InputStream in = ScriptRunnerManager.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            throw new IOException("Bundled script-runner not found in resources: " + path);
        }
        return in;
    }

    private void writeMarker(String expectedSha256) throws IOException {
        // CREATE together with TRUNCATE_EXISTING replaces any earlier marker content completely.
        FilePermissionSupport.writeStringPrivate(markerPath, expectedSha256, StandardCharsets.UTF_8,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING);
    }

    private void verifyExtractedRunner(String expectedSha256) throws IOException {
        String actualSha256 = sha256(runnerPath);
        if (!expectedSha256.equals(actualSha256)) {
            throw new IOException("Extracted script-runner checksum mismatch for "
                + runnerFileName() + ": expected " + expectedSha256 + " but found " + actualSha256);
        }
    }

    public static String sha256(Path file) throws IOException {
        // Streams the file in 8 KiB chunks instead of loading it whole; a read of zero bytes is
        // skipped, and the loop ends at -1. The 32-byte digest becomes 64 hex characters.
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                if (read > 0) {
                    digest.update(buffer, 0, read);
                }
            }
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 digest unavailable", e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The high nibble is written first, then the low one: byte 0xA7 (-89) widens to
            // 0xFFFFFFA7, >>> 4 and & 0xF give 0xA, and & 0xF gives 0x7, so the result is "a7".
            sb.append(Character.forDigit((b >>> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    private static void makeExecutable(Path file) throws IOException {
        try {
            // This is mode 0755: the owner can read, write and execute, while group and others can
            // read and execute.
            EnumSet<PosixFilePermission> perms = EnumSet.of(
                PosixFilePermission.OWNER_READ,
                PosixFilePermission.OWNER_WRITE,
                PosixFilePermission.OWNER_EXECUTE,
                PosixFilePermission.GROUP_READ,
                PosixFilePermission.GROUP_EXECUTE,
                PosixFilePermission.OTHERS_READ,
                PosixFilePermission.OTHERS_EXECUTE);
            Files.setPosixFilePermissions(file, perms);
        } catch (UnsupportedOperationException ignored) {
            // On file systems without POSIX attributes, this grants execute permission to all
            // users instead.
            file.toFile().setExecutable(true, false);
        }
    }

    private void healthCheck() throws Exception {
        String selectedRunner = runnerFileName();
        ProcessBuilder pb = new ProcessBuilder(runnerPath.toAbsolutePath().toString(), "--help");
        // Stderr is merged into stdout so that a single drain empties both, and the child cannot
        // block on a full pipe.
        pb.redirectErrorStream(true);
        Process proc = pb.start();
        try (InputStream in = proc.getInputStream()) {
            // transferTo returns only when the child closes its output, so this read finishes
            // before the 10-second wait starts.
            in.transferTo(OutputStream.nullOutputStream());
        }
        boolean finished = proc.waitFor(10, TimeUnit.SECONDS);
        if (!finished) {
            // The process is killed before the error is thrown, so no stray runner is left behind.
            proc.destroyForcibly();
            throw new IOException("script-runner health check timed out (selected binary: "
                + selectedRunner + ")");
        }
        // Any non-zero exit code fails initialization and names the selected binary in the
        // message.
        if (proc.exitValue() != 0) {
            throw new IOException("script-runner health check failed with exit code "
                + proc.exitValue() + " (selected binary: " + selectedRunner + ")");
        }
        LOG.info("script-runner health check passed: " + selectedRunner);
    }
}
