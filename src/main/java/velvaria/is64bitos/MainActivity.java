/*
 * Shows device facts on one screen: the Android release and SDK level, the Hardware name from
 * /proc/cpuinfo, whether the process or the system libraries are 64-bit, and a CPU bitness guess.
 * onCreate reads /proc/cpuinfo once into a list that both the hardware lookup and the CPU fallback
 * scan use. readHeader supplies the first 16 bytes of libc so the ELF class byte can be checked.
 * Each check decides whether later ones run: a 64-bit process skips the library inspection and the
 * cpuinfo scan.
 */
package velvaria.is64bitos;

import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import app.BaseActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import web.links.OpenSiteClickListener;

import compat.ContextColors;

public class MainActivity extends BaseActivity {

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Bar colors come from resources through ContextColors.
        getWindow().setStatusBarColor(ContextColors.getColor(this, R.color.colorActionBarPrimary));
        getWindow().setNavigationBarColor(ContextColors.getColor(this, R.color.colorPrimaryDark));
        findViewById(R.id.www).setVisibility(View.VISIBLE);
        findViewById(R.id.www).setOnClickListener(new OpenSiteClickListener(this));
        ((TextView) findViewById(R.id.www1)).setText(R.string.adv);
        ((TextView) findViewById(R.id.www2)).setText(new String(Base64.decode("d3d3LnRlY2gtYy5uZXQ=", Base64.DEFAULT)));
        final TextView androidVersionView = findViewById(R.id.tvandroidversion);
        final TextView androidSdkView = findViewById(R.id.tvandroidsdk);
        final TextView cpuBitView = findViewById(R.id.tvcpubit);
        final TextView cpuNameView = findViewById(R.id.tvcpuname);
        final TextView androidBitView = findViewById(R.id.tvandroidbit);
        androidVersionView.setText(Build.VERSION.RELEASE);
        androidSdkView.setText(String.valueOf(Build.VERSION.SDK_INT));
        final List<String> cpuInfo = new ArrayList<>();
        // If /proc/cpuinfo can't be read, the list stays empty, the hardware name is blank and the
        // CPU scan finds nothing.
        try {
            final BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                cpuInfo.add(line);
            }
            reader.close();
        } catch (IOException ignored) {
        }

        String cpuName = "";
        for (int i = 0; i < cpuInfo.size(); i++) {
            String line = cpuInfo.get(i);
            if (line.startsWith("Hardware")) {
                // Splitting "Hardware : X" on the colon gives the name in parts[1]; only the first
                // Hardware line with a value is used.
                String[] parts = line.split(":");
                if (parts.length > 1) {
                    cpuName = parts[1].trim();
                    break;
                }
            }
        }
        cpuNameView.setText(cpuName);

        boolean cpu64;
        // Process.is64Bit needs API 23; below that the process counts as 32-bit and the library
        // headers decide.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cpu64 = Process.is64Bit();
            // A 32-bit process on API 23 or later gets its androidBitView text from the library
            // branch below instead.
            if (cpu64) {
                androidBitView.setText(getString(R.string.is64));
            }
        } else {
            cpu64 = false;
        }

        boolean os64 = false;
        if (!cpu64) {
            // Byte 4 of an ELF header is 2 for 64-bit objects
            File f = new File("/system/lib/libc.so");
            if (f.exists()) {
                byte[] data = readHeader(f);
                if (data != null && data[4] == 2) {
                    os64 = true;
                }
            }

            if (!os64) {
                f = new File("/system/lib64/libc.so");
                if (f.exists()) {
                    byte[] data = readHeader(f);
                    if (data != null && data[4] == 2) {
                        os64 = true;
                    }
                }
            }
            if (os64) {
                androidBitView.setText(getString(R.string.is64));
            } else {
                androidBitView.setText(getString(R.string.is32));
            }
        }

        final String bitString;
        if (cpu64 || os64) {
            bitString = getString(R.string.is64);
        } else {
            boolean supports64 = false;

            for (int i = 0; i < cpuInfo.size(); i++) {
                final String s = cpuInfo.get(i);
                // A "64" anywhere in the first cpuinfo line, or a flags line containing "lm",
                // counts as 64-bit support; a first line of "Processor : AArch64 Processor" sets
                // it.
                if (i == 0 && s.contains("64")) {
                    supports64 = true;
                    break;
                }
                if (s.startsWith("flags") && s.contains("lm")) {
                    supports64 = true;
                    break;
                }
            }

            if (!supports64) {
                bitString = getString(R.string.is32);
            } else {
                bitString = getString(R.string.is64);
            }
        }
        cpuBitView.setText(bitString);
    }

    /**
     * Returns the first 16 bytes of the file, or null when it is missing, the first read yields
     * fewer than 16 bytes, or opening or reading throws; callers then inspect index 4.
     */
    public final byte[] readHeader(File file) {
        byte[] header = null;
        if (!file.exists()) {
            return null;
        }
        try {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                header = new byte[16];
                int readCount = fis.read(header, 0, 16);
                if (readCount != 16) {
                    header = null;
                }

            } catch (Throwable ignored) {
                header = null;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } finally {
            return header;
        }
    }
}
