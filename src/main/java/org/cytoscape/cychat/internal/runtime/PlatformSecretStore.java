/*
 * Stores, reads and deletes named secrets in the operating system's credential store by running
 * external command-line tools, with one backend per platform. createDefault picks a backend from
 * the os.name property. Each public method checks isAvailable and otherwise hands the call to that
 * backend, so an unavailable store turns every get into null and every put or delete into false.
 * Command backends share execute, which starts a process, writes optional stdin, waits up to the
 * timeout and returns trimmed output in a CommandResult. Availability is probed once, when a
 * backend is built, and every secret is filed under a fixed service name plus the caller's key.
 */
package org.cytoscape.cychat.internal.runtime;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Holds exactly one Backend chosen at creation in a final field, so availability, name and message
 * stay fixed for the object's lifetime.
 */
public final class PlatformSecretStore implements SecretStore {
    private static final Logger LOG = Logger.getLogger(PlatformSecretStore.class.getName());
    /**
     * Shared by all three command backends: it is the service attribute on Linux, the -s value on
     * macOS and the prefix of the service:key target on Windows.
     */
    private static final String SERVICE_NAME = "org.cytoscape.cychat";
    /**
     * Upper bound for each child process wait, both probes and real commands; a process still
     * running after it is killed and reported as a failure.
     */
    private static final Duration COMMAND_TIMEOUT = Duration.ofSeconds(10);

    private final Backend backend;

    private PlatformSecretStore(Backend backend) {
        this.backend = backend;
    }

    /**
     * Matches substrings of the lower-cased os.name in the order mac, win, linux; for example "Mac
     * OS X" hits the first test and "Windows 11" the second. Any other name, including the empty
     * default when the property is unset, gets an UnavailableBackend reporting "unsupported
     * platform". Building a backend runs its probe process at once, so this call can block for up
     * to the command timeout.
     */
    static SecretStore createDefault() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("mac")) {
            return new PlatformSecretStore(new MacOsBackend());
        }
        if (os.contains("win")) {
            return new PlatformSecretStore(new WindowsBackend());
        }
        if (os.contains("linux")) {
            return new PlatformSecretStore(new LinuxBackend());
        }
        return new PlatformSecretStore(new UnavailableBackend("unsupported platform"));
    }

    @Override
    public String get(String key) {
        // A null result means either that the store is unavailable or that nothing is stored under
        // the key; callers cannot tell the two apart from the return value.
        if (!isAvailable()) {
            return null;
        }
        return backend.get(key);
    }

    @Override
    public boolean put(String key, String value) {
        // False here covers both an unavailable store and a failed write.
        if (!isAvailable()) {
            return false;
        }
        return backend.put(key, value);
    }

    @Override
    public boolean delete(String key) {
        if (!isAvailable()) {
            return false;
        }
        return backend.delete(key);
    }

    @Override
    public boolean isAvailable() {
        return backend.isAvailable();
    }

    @Override
    public String backendName() {
        return backend.backendName();
    }

    @Override
    public String availabilityMessage() {
        return backend.availabilityMessage();
    }

    /**
     * Contract shared by the command backends and UnavailableBackend: get returns null when
     * nothing is found, and put and delete report success as a boolean instead of throwing.
     */
    private interface Backend {
        String get(String key);
        boolean put(String key, String value);
        boolean delete(String key);
        boolean isAvailable();
        String backendName();
        String availabilityMessage();
    }

    private static abstract class CommandBackend implements Backend {
        private final String backendName;
        private final String availabilityMessage;
        /**
         * Set once from the subclass's probe result passed to the constructor; nothing resets it
         * later.
         */
        private final boolean available;

        protected CommandBackend(String backendName, String availabilityMessage, boolean available) {
            this.backendName = backendName;
            this.availabilityMessage = availabilityMessage;
            this.available = available;
        }

        @Override
        public boolean isAvailable() {
            return available;
        }

        @Override
        public String backendName() {
            return backendName;
        }

        @Override
        public String availabilityMessage() {
            return availabilityMessage;
        }

        protected CommandResult execute(List<String> command) {
            return execute(command, null, null);
        }

        protected CommandResult execute(List<String> command, String stdinText) {
            return execute(command, stdinText, null);
        }

        /**
         * Runs the command directly, not through a shell, so key and value strings reach the tool
         * as literal arguments. extraEnv is added to the child's own copy of this JVM's
         * environment. Stdin is closed after the optional text is written, so a tool that reads
         * until end of input does not wait forever. Failure to start, a timeout and an
         * interruption all come back as exit code -1 with a message in stderr rather than as an
         * exception.
         */
        protected CommandResult execute(List<String> command, String stdinText, Map<String, String> extraEnv) {
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.redirectErrorStream(false);
            if (extraEnv != null && !extraEnv.isEmpty()) {
                pb.environment().putAll(extraEnv);
            }
            try {
                Process process = pb.start();
                if (stdinText != null) {
                    process.getOutputStream().write(stdinText.getBytes(StandardCharsets.UTF_8));
                }
                process.getOutputStream().close();
                // Output is read only after the process has exited, so a timed-out command returns
                // empty stdout rather than partial output.
                boolean finished = process.waitFor(COMMAND_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
                if (!finished) {
                    process.destroyForcibly();
                    return new CommandResult(-1, "", "command timed out");
                }
                // Trimming drops the trailing newline that tools print after a secret, so a secret
                // that itself begins or ends with whitespace comes back without it.
                String stdout = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
                String stderr = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).trim();
                return new CommandResult(process.exitValue(), stdout, stderr);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so code further up can still see the interruption
                // after it has been turned into a failed result.
                Thread.currentThread().interrupt();
                return new CommandResult(-1, "", "command interrupted");
            } catch (IOException e) {
                return new CommandResult(-1, "", e.getMessage());
            }
        }

        protected boolean commandExists(String command) {
            List<String> probe = new ArrayList<>();
            probe.add("sh");
            probe.add("-lc");
            probe.add("command -v " + command);
            CommandResult result = execute(probe);
            return result.exitCode == 0 && !result.stdout.isEmpty();
        }
    }

    /**
     * Addresses each item in the Secret Service by the attribute pairs service and account, with
     * the key as account; lookup, store and clear use the same pairs, so they all reach the same
     * item.
     */
    private static final class LinuxBackend extends CommandBackend {
        LinuxBackend() {
            super(
                "Secret Service (secret-tool)",
                "Uses libsecret via the secret-tool command when available.",
                isSecretToolAvailable()
            );
        }

        /**
         * A zero exit with a non-empty path printed by the shell counts as installed; a timeout or
         * failure to start gives -1 and so counts as missing.
         */
        private static boolean isSecretToolAvailable() {
            CommandResult result = probeShell("command -v secret-tool");
            return result.exitCode == 0 && !result.stdout.isEmpty();
        }

        @Override
        public String get(String key) {
            CommandResult result = execute(List.of(
                "secret-tool", "lookup", "service", SERVICE_NAME, "account", key));
            // A non-zero exit and empty output both mean not found, so an empty stored secret
            // reads back as null.
            if (result.exitCode != 0 || result.stdout.isEmpty()) {
                return null;
            }
            return result.stdout;
        }

        @Override
        public boolean put(String key, String value) {
            // The secret goes through stdin rather than the argument list, and a null value is
            // written as an empty string; the label is display text built from the key.
            CommandResult result = execute(List.of(
                "secret-tool", "store", "--label=CyChat " + key,
                "service", SERVICE_NAME,
                "account", key), value == null ? "" : value);
            if (result.exitCode != 0) {
                LOG.warning("Failed to store secret in secret-tool: " + result.stderr);
                return false;
            }
            return true;
        }

        @Override
        public boolean delete(String key) {
            CommandResult result = execute(List.of(
                "secret-tool", "clear",
                "service", SERVICE_NAME,
                "account", key));
            // Success is judged by the exit code alone; output is ignored.
            return result.exitCode == 0;
        }
    }

    /**
     * Uses the security tool with -s for the fixed service name and -a for the key, so each key
     * maps to one generic password item.
     */
    private static final class MacOsBackend extends CommandBackend {
        MacOsBackend() {
            super(
                "macOS Keychain",
                "Uses the security command to store secrets in the login keychain.",
                probeSecurity()
            );
        }

        private static boolean probeSecurity() {
            CommandResult result = probeShell("command -v security");
            return result.exitCode == 0 && !result.stdout.isEmpty();
        }

        @Override
        public String get(String key) {
            // -w makes the tool print only the password, and execute trims its trailing newline.
            CommandResult result = execute(List.of(
                "security", "find-generic-password",
                "-s", SERVICE_NAME,
                "-a", key,
                "-w"));
            if (result.exitCode != 0 || result.stdout.isEmpty()) {
                return null;
            }
            return result.stdout;
        }

        @Override
        public boolean put(String key, String value) {
            // -U updates an existing item with the same service and account instead of failing on
            // a duplicate, so put can be repeated for one key.
            CommandResult result = execute(List.of(
                "security", "add-generic-password",
                "-U",
                "-s", SERVICE_NAME,
                "-a", key,
                "-w", value == null ? "" : value));
            if (result.exitCode != 0) {
                LOG.warning("Failed to store secret in macOS Keychain: " + result.stderr);
                return false;
            }
            return true;
        }

        @Override
        public boolean delete(String key) {
            CommandResult result = execute(List.of(
                "security", "delete-generic-password",
                "-s", SERVICE_NAME,
                "-a", key));
            return result.exitCode == 0;
        }
    }

    /**
     * Runs an inline PowerShell script that declares C# wrappers for the Win32 credential
     * functions, then reads, writes or deletes one credential as its environment variables direct.
     * The script exits 0 on success, 1 when the API call fails or the stored blob is empty, and 2
     * when the target is blank or the mode is unknown; the Java side only tells zero from
     * non-zero.
     */
    private static final class WindowsBackend extends CommandBackend {
        private static final String PWSH = "powershell.exe";
        /**
         * Get prints the secret on stdout for the Java side to read, and frees the buffer from the
         * read call in a finally block. Put copies the secret into unmanaged memory and releases
         * it with a zeroing free in finally, whether or not the write succeeded.
         */
        private static final String CRED_SCRIPT =
            "Add-Type @\"\n" +
            "using System;\n" +
            "using System.Runtime.InteropServices;\n" +
            "using System.Text;\n" +
            "public static class CredMan {\n" +
            "  [StructLayout(LayoutKind.Sequential, CharSet = CharSet.Unicode)]\n" +
            "  public struct CREDENTIAL {\n" +
            "    public UInt32 Flags;\n" +
            "    public UInt32 Type;\n" +
            "    public string TargetName;\n" +
            "    public string Comment;\n" +
            "    public System.Runtime.InteropServices.ComTypes.FILETIME LastWritten;\n" +
            "    public UInt32 CredentialBlobSize;\n" +
            "    public IntPtr CredentialBlob;\n" +
            "    public UInt32 Persist;\n" +
            "    public UInt32 AttributeCount;\n" +
            "    public IntPtr Attributes;\n" +
            "    public string TargetAlias;\n" +
            "    public string UserName;\n" +
            "  }\n" +
            "  [DllImport(\"Advapi32.dll\", EntryPoint=\"CredWriteW\", CharSet=CharSet.Unicode, SetLastError=true)]\n" +
            "  public static extern bool CredWrite([In] ref CREDENTIAL credential, [In] UInt32 flags);\n" +
            "  [DllImport(\"Advapi32.dll\", EntryPoint=\"CredReadW\", CharSet=CharSet.Unicode, SetLastError=true)]\n" +
            "  public static extern bool CredRead(string target, UInt32 type, UInt32 flags, out IntPtr credentialPtr);\n" +
            "  [DllImport(\"Advapi32.dll\", EntryPoint=\"CredDeleteW\", CharSet=CharSet.Unicode, SetLastError=true)]\n" +
            "  public static extern bool CredDelete(string target, UInt32 type, UInt32 flags);\n" +
            "  [DllImport(\"Advapi32.dll\", SetLastError=true)]\n" +
            "  public static extern void CredFree([In] IntPtr cred);\n" +
            "}\n" +
            "\"@\n" +
            "$mode = $env:CYCHAT_SECRET_MODE\n" +
            "$target = $env:CYCHAT_SECRET_TARGET\n" +
            "if ([string]::IsNullOrWhiteSpace($target)) { exit 2 }\n" +
            "if ($mode -eq \"get\") {\n" +
            "  $ptr = [IntPtr]::Zero\n" +
            "  if (-not [CredMan]::CredRead($target, 1, 0, [ref]$ptr)) { exit 1 }\n" +
            "  try {\n" +
            "    $cred = [System.Runtime.InteropServices.Marshal]::PtrToStructure($ptr, [type][CredMan+CREDENTIAL])\n" +
            "    if ($cred.CredentialBlobSize -le 0) { exit 1 }\n" +
            "    $secret = [System.Runtime.InteropServices.Marshal]::PtrToStringUni($cred.CredentialBlob, [int]($cred.CredentialBlobSize / 2))\n" +
            "    Write-Output $secret\n" +
            "    exit 0\n" +
            "  } finally {\n" +
            "    if ($ptr -ne [IntPtr]::Zero) { [CredMan]::CredFree($ptr) }\n" +
            "  }\n" +
            "}\n" +
            "if ($mode -eq \"put\") {\n" +
            "  $secret = [Environment]::GetEnvironmentVariable(\"CYCHAT_SECRET_VALUE\")\n" +
            "  $bytes = [System.Text.Encoding]::Unicode.GetBytes($secret)\n" +
            "  $cred = New-Object CredMan+CREDENTIAL\n" +
            "  $cred.Type = 1\n" +
            "  $cred.TargetName = $target\n" +
            "  $cred.Persist = 2\n" +
            "  $cred.UserName = $target\n" +
            "  $cred.CredentialBlobSize = $bytes.Length\n" +
            "  $cred.CredentialBlob = [System.Runtime.InteropServices.Marshal]::StringToCoTaskMemUni($secret)\n" +
            "  try {\n" +
            "    if ([CredMan]::CredWrite([ref]$cred, 0)) { exit 0 }\n" +
            "    exit 1\n" +
            "  } finally {\n" +
            "    if ($cred.CredentialBlob -ne [IntPtr]::Zero) {\n" +
            "      [System.Runtime.InteropServices.Marshal]::ZeroFreeCoTaskMemUnicode($cred.CredentialBlob)\n" +
            "    }\n" +
            "  }\n" +
            "}\n" +
            "if ($mode -eq \"delete\") {\n" +
            "  if ([CredMan]::CredDelete($target, 1, 0)) { exit 0 }\n" +
            "  exit 1\n" +
            "}\n" +
            "exit 2\n";

        WindowsBackend() {
            super(
                "Windows Credential Manager",
                "Uses PowerShell and the Win32 credential API.",
                probeWindowsCredentialManager()
            );
        }

        /**
         * Runs PowerShell once to print its version instead of doing a shell lookup; a zero exit
         * within the timeout counts as available, and any exception, such as powershell.exe not
         * being found, counts as unavailable. The credential script itself is not exercised here.
         */
        private static boolean probeWindowsCredentialManager() {
            try {
                Process process = new ProcessBuilder(PWSH, "-NoProfile", "-Command",
                    "$PSVersionTable.PSVersion.ToString()").start();
                boolean finished = process.waitFor(COMMAND_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
                if (!finished) {
                    process.destroyForcibly();
                    return false;
                }
                return process.exitValue() == 0;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public String get(String key) {
            CommandResult result = executePowerShell(key, "get", null);
            // Script exit 1 (no credential or an empty blob) and empty output both yield null.
            if (result.exitCode != 0 || result.stdout.isEmpty()) {
                return null;
            }
            return result.stdout;
        }

        @Override
        public boolean put(String key, String value) {
            CommandResult result = executePowerShell(key, "put", value);
            if (result.exitCode != 0) {
                // Only the tool's stderr goes into the log line, not the value being stored.
                LOG.warning("Failed to store secret in Windows Credential Manager: " + result.stderr);
                return false;
            }
            return true;
        }

        @Override
        public boolean delete(String key) {
            CommandResult result = executePowerShell(key, "delete", null);
            return result.exitCode == 0;
        }

        // Mode, target and secret reach the script through environment variables, not arguments.
        private CommandResult executePowerShell(String key, String mode, String value) {
            // Map.of rejects null values, so a null value is passed as "". The script is given
            // inline as -EncodedCommand (base64 of its UTF-16LE text), so its quotes and newlines
            // survive the Windows command line, and nothing is read from stdin.
            return execute(List.of(
                PWSH,
                "-NoProfile",
                "-NonInteractive",
                "-EncodedCommand",
                Base64.getEncoder().encodeToString(CRED_SCRIPT.getBytes(StandardCharsets.UTF_16LE))),
                null,
                Map.of(
                    "CYCHAT_SECRET_MODE", mode,
                    "CYCHAT_SECRET_TARGET", SERVICE_NAME + ":" + key,
                    "CYCHAT_SECRET_VALUE", value == null ? "" : value));
        }
    }

    /**
     * Used when no platform matches: every operation fails quietly, and availabilityMessage
     * returns the reason given at creation.
     */
    private static final class UnavailableBackend implements Backend {
        private final String message;

        private UnavailableBackend(String message) {
            this.message = message;
        }

        @Override
        public String get(String key) {
            return null;
        }

        @Override
        public boolean put(String key, String value) {
            return false;
        }

        @Override
        public boolean delete(String key) {
            return false;
        }

        @Override
        public boolean isAvailable() {
            return false;
        }

        @Override
        public String backendName() {
            return "Unavailable";
        }

        @Override
        public String availabilityMessage() {
            return message;
        }
    }

    /**
     * Static because the probes run inside super(...) argument lists, before the backend instance
     * can use execute. sh -lc lets the lookup see the PATH a login shell sets up, and any
     * exception, not only IOException, becomes exit code -1.
     */
    private static CommandResult probeShell(String command) {
        ProcessBuilder pb = new ProcessBuilder("sh", "-lc", command);
        try {
            Process process = pb.start();
            boolean finished = process.waitFor(COMMAND_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
            if (!finished) {
                process.destroyForcibly();
                return new CommandResult(-1, "", "probe timed out");
            }
            String stdout = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            String stderr = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            return new CommandResult(process.exitValue(), stdout, stderr);
        } catch (Exception e) {
            return new CommandResult(-1, "", e.getMessage());
        }
    }

    /**
     * Null strings are replaced with empty ones, since e.getMessage() may be null, so callers can
     * test isEmpty without null checks.
     */
    private static final class CommandResult {
        final int exitCode;
        final String stdout;
        final String stderr;

        private CommandResult(int exitCode, String stdout, String stderr) {
            this.exitCode = exitCode;
            this.stdout = stdout == null ? "" : stdout;
            this.stderr = stderr == null ? "" : stderr;
        }
    }
}
