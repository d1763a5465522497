/*
 * Creates directories and files, and writes, copies or moves them, then narrows permissions to
 * owner-only wherever the file store supports the POSIX attribute view; on other stores,
 * permissions are left as they are. Each writing helper follows the same three steps. It first
 * makes sure the parent directory exists with owner-only access, then performs the operation, then
 * sets the resulting file to owner read/write.
 */
package org.cytoscape.cychat.internal.runtime;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.CopyOption;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.EnumSet;
import java.util.Set;

public final class FilePermissionSupport {

    /**
     * Directories keep owner execute so the owner can still enter and list them, giving rwx------.
     */
    private static final Set<PosixFilePermission> PRIVATE_DIR_PERMISSIONS =
            EnumSet.of(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE,
                    PosixFilePermission.OWNER_EXECUTE);

    /**
     * Files get rw------- with no execute bit.
     */
    private static final Set<PosixFilePermission> PRIVATE_FILE_PERMISSIONS =
            EnumSet.of(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE);

    private FilePermissionSupport() {
    }

    public static void ensurePrivateDirectory(Path dir) throws IOException {
        if (dir == null) {
            return;
        }
        // This also succeeds when the directory already exists, and only this leaf directory is
        // then restricted; any intermediate directories created on the way keep default
        // permissions.
        Files.createDirectories(dir);
        setPrivateDirectoryPermissions(dir);
    }

    public static void createPrivateFileIfMissing(Path file) throws IOException {
        if (file == null) {
            return;
        }
        // A bare file name has no parent, so no directory work is done for it.
        Path parent = file.getParent();
        if (parent != null) {
            ensurePrivateDirectory(parent);
        }
        // An existing file keeps its contents; only its permissions are reapplied.
        if (Files.exists(file)) {
            setPrivateFilePermissions(file);
            return;
        }
        try {
            if (supportsPosix(file)) {
                // The attribute applies the owner-only mode as the file is created, not in a later
                // step.
                Files.createFile(file, privateFileAttribute());
            } else {
                Files.createFile(file);
            }
        } catch (FileAlreadyExistsException ignored) {
            // Another process won the race; fall through to tighten perms.
        }
        // This runs both after a successful create and after losing the race, so the file ends
        // owner-only whichever process created it.
        setPrivateFilePermissions(file);
    }

    public static void writeStringPrivate(
            Path file,
            String content,
            Charset charset,
            StandardOpenOption... options)
            throws IOException {
        Path parent = file.getParent();
        if (parent != null) {
            ensurePrivateDirectory(parent);
        }
        // Options pass straight through; with CREATE_NEW and an existing file, this throws and
        // permissions are never changed.
        Files.writeString(file, content, charset, options);
        setPrivateFilePermissions(file);
    }

    /* package */ static void writeBytesPrivate(Path file, byte[] content, StandardOpenOption... options)
            throws IOException {
        Path parent = file.getParent();
        if (parent != null) {
            ensurePrivateDirectory(parent);
        }
        Files.write(file, content, options);
        setPrivateFilePermissions(file);
    }

    /* package */ static void copyPrivate(Path source, Path target, CopyOption... options) throws IOException {
        Path parent = target.getParent();
        if (parent != null) {
            ensurePrivateDirectory(parent);
        }
        // Only the target is restricted; the source keeps its permissions.
        Files.copy(source, target, options);
        setPrivateFilePermissions(target);
    }

    public static void movePrivate(Path source, Path target, CopyOption... options) throws IOException {
        Path parent = target.getParent();
        if (parent != null) {
            ensurePrivateDirectory(parent);
        }
        Files.move(source, target, options);
        setPrivateFilePermissions(target);
    }

    public static void tightenFile(Path file) throws IOException {
        // Missing paths and directories are skipped silently instead of raising an error.
        if (file == null || !Files.exists(file) || !Files.isRegularFile(file)) {
            return;
        }
        setPrivateFilePermissions(file);
    }

    private static void setPrivateDirectoryPermissions(Path dir) throws IOException {
        if (!supportsPosix(dir)) {
            return;
        }
        Files.setPosixFilePermissions(dir, PRIVATE_DIR_PERMISSIONS);
    }

    private static void setPrivateFilePermissions(Path file) throws IOException {
        if (!supportsPosix(file)) {
            return;
        }
        Files.setPosixFilePermissions(file, PRIVATE_FILE_PERMISSIONS);
    }

    private static boolean supportsPosix(Path path) {
        try {
            // An absolute, normalized path lets relative paths resolve against the working
            // directory before the store lookup.
            return Files.getFileStore(path.toAbsolutePath().normalize())
                    .supportsFileAttributeView("posix");
        } catch (IOException e) {
            // Any IOException from the lookup counts as no POSIX support, so callers skip the
            // permission change rather than fail.
            return false;
        }
    }

    private static FileAttribute<Set<PosixFilePermission>> privateFileAttribute() {
        return PosixFilePermissions.asFileAttribute(PRIVATE_FILE_PERMISSIONS);
    }
}
