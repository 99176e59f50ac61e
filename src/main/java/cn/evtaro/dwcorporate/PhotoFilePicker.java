/*
 * Shows a single-file open dialog for PNG/JPEG images and returns the chosen path, or null when
 * the user cancels or the caller's active flag turns false. On Windows it runs a hidden PowerShell
 * process that opens an OpenFileDialog parented to the given owner handle. Elsewhere it shows a
 * JFileChooser on the Swing event thread. The PowerShell process is published in a shared field
 * under lock so cancel can kill it from another thread.
 */
package cn.evtaro.dwcorporate;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * 打开系统文件选择器：Windows 上通过 PowerShell 调用 OpenFileDialog，其他平台使用 Swing 的 JFileChooser。
 */
final class PhotoFilePicker {
    /**
     * Written and cleared only while holding lock; cancel destroys whatever process it holds.
     */
    private static volatile Process process;

    private PhotoFilePicker() {
    }

    private static final Object lock = new Object();

    static Path choose(long owner, BooleanSupplier active) throws Exception {
        if (!active.getAsBoolean()) return null;
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win"))
            return windows(owner, active);
        if (GraphicsEnvironment.isHeadless())
            throw new IOException("当前运行环境没有桌面文件选择器；请在桌面客户端运行后重试");
        // Single-element array because the lambda cannot assign a local; it stays null on cancel
        // or when active turned false before the event thread ran.
        Path[] result = new Path[1];
        SwingUtilities.invokeAndWait(() -> {
            if (!active.getAsBoolean()) return;
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle("选择要分享的图片");
            chooser.setAcceptAllFileFilterUsed(true);
            chooser.setFileFilter(new FileNameExtensionFilter("PNG / JPEG 图片", "png", "jpg", "jpeg"));
            if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
                result[0] = chooser.getSelectedFile().toPath();
        });
        return result[0];
    }

    private static Path windows(long owner, BooleanSupplier active) throws Exception {
        // The chosen name is written as Base64 of its UTF-8 bytes, so stdout carries only ASCII
        // whatever the console code page is.
        String script = """
                $ErrorActionPreference='Stop'
                Add-Type -AssemblyName System.Windows.Forms
                Add-Type -TypeDefinition 'public sealed class AstraPhotoOwner : System.Windows.Forms.IWin32Window { public System.IntPtr Handle { get; private set; } public AstraPhotoOwner(long value) { Handle = new System.IntPtr(value); } }' -ReferencedAssemblies System.Windows.Forms
                $picker=New-Object System.Windows.Forms.OpenFileDialog
                $picker.Title='FIELD LINK · 选择本地图片'
                $picker.Filter='PNG / JPEG 图片|*.png;*.jpg;*.jpeg|所有文件|*.*'
                $picker.Multiselect=$false
                $picker.CheckFileExists=$true
                $picker.CheckPathExists=$true
                $picker.RestoreDirectory=$true
                try {
                  $owner=[AstraPhotoOwner]::new(OWNER_VALUE)
                  if($picker.ShowDialog($owner) -eq [System.Windows.Forms.DialogResult]::OK){
                    [Console]::Out.Write([Convert]::ToBase64String([Text.Encoding]::UTF8.GetBytes($picker.FileName)))
                  }
                } finally { $picker.Dispose() }
                """.replace("OWNER_VALUE", Long.toString(owner));
        // PowerShell's -EncodedCommand takes Base64 of UTF-16LE text, which also avoids quoting
        // the script on the command line; -STA is required for Windows Forms dialogs.
        String encoded = Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
        Process current;
        // The active check and publishing the process share cancel's lock, so cancel cannot slip
        // in between and miss a just-started process.
        synchronized (lock) {
            if (!active.getAsBoolean()) return null;
            current = new ProcessBuilder("powershell.exe", "-NoProfile", "-STA", "-NonInteractive",
                    "-WindowStyle", "Hidden", "-EncodedCommand", encoded)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            process = current;
        }
        try {
            // Reads stdout to end of stream before waitFor so the child never stalls on a full
            // pipe; asking for one byte over the 131072 cap detects an oversized reply.
            byte[] output = current.getInputStream().readNBytes(131073);
            if (output.length > 131072) {
                current.destroy();
                throw new IOException("文件选择器返回的路径超过支持长度");
            }
            int code = current.waitFor();
            // Checked before the exit code so a dialog killed by cancel yields null rather than a
            // launch error.
            if (!active.getAsBoolean()) return null;
            if (code != 0) {
                throw new IOException("Windows 文件选择器未能启动（退出码 " + code + "）；请检查桌面会话或系统 PowerShell 是否可用");
            }
            String text = new String(output, StandardCharsets.US_ASCII).strip();
            if (text.isEmpty()) return null;
            return Path.of(new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8));
        } finally {
            synchronized (lock) {
                // Clears the field only if no newer process replaced it; the destroy afterwards is
                // harmless once the process has exited.
                if (process == current) process = null;
            }
            current.destroy();
        }
    }

    static void cancel() {
        synchronized (lock) {
            Process running = process;
            if (running != null) running.destroy();
        }
    }
}
