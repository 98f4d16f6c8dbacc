/*
 * Shows used, free and total heap from Runtime, plus how used memory has changed since a benchmark
 * the user sets, refreshed once a second. The constructor starts a Timer whose UpdaterTask samples
 * Runtime, formats the numbers into string fields, rebuilds the rich text and asks for a repaint;
 * back() cancels that timer. The popup menu offers two items: one records a time and used-memory
 * pair in static fields guarded by benchmarkLock, and the other requests garbage collection.
 */
package com.welvavex.mobile.debug;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.ui.ListWidget;
import com.welvavex.mobile.ui.MenuListener;
import com.welvavex.mobile.ui.PopupMenu;
import com.welvavex.mobile.ui.PrimaryWidget;
import com.welvavex.mobile.ui.widgets.RichTextWidget;
import com.welvavex.mobile.util.TextUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Displays the current memory usage of the application.
 * The memory shown will update periodically.
 *
 */
public class MemoryUsageForm
extends RichTextWidget
implements PopupMenu
{
    private String usedMemory;
    private String freeMemory;
    private String totalMemory;
    private String bmDeltaPerSec;
    private String bmByteDelta;

    /**
     * remembers the time of the benchmark
     */
    private static long benchmarkTimeStamp = -1;
    /**
     * Static, like benchmarkTimeStamp, so a benchmark outlives this form and still applies when a
     * new one is opened; -1 in the timestamp means none has been set.
     */
    private static long benchmarkMemoryUsed = -1;
    private static Object benchmarkLock = new Object();

    private String benchmarkLabel = "Set Benchmark";
    private String gcLabel = "Garbage Collect";


    private Timer timer;

    public MemoryUsageForm(PrimaryWidget back)
    {
        super("Memory Usage", back, "");
        timer = new Timer();

        // The first sample runs at once, then every 1000 ms on the Timer's own thread, not the UI
        // thread.
        timer.schedule(new UpdaterTask(), 0, 1000);        
    }

    /**
     * Leaving the form stops its updates.
     */
    public void back()
    {
        // Stops the updater before leaving, so it no longer rebuilds text or repaints for a form
        // that is not shown.
        timer.cancel();
        super.back();
    }

    public PopupMenu getMenu()
    {
        return this;
    }

    public String getMenuLabel() {
        return MenuListener.DEFAULT_MENU_LABEL;
    }

    public void addMenuItems(ListWidget list)
    {
        // The label string is also the item's identifier; menuItemSelected compares it by
        // reference, so it must be this same instance.
        list.append(new Object[]{ benchmarkLabel }, benchmarkLabel);
        list.append(new Object[]{ gcLabel }, gcLabel);
    }

    /**
     * Returns 1 when the identifier is one of the two items appended in addMenuItems, and 0 for
     * anything else.
     */
    public int menuItemSelected(int commandType, Object identifier)
    {
        int handled = 0;
        if (identifier == benchmarkLabel) {
            // Time and memory are written together under the lock, so the updater never pairs a
            // new timestamp with an old memory value.
            synchronized(benchmarkLock) {
                benchmarkTimeStamp = System.currentTimeMillis();
                Runtime r = Runtime.getRuntime();
                benchmarkMemoryUsed = r.totalMemory() - r.freeMemory();
            }
            handled = 1;
        } else if (identifier == gcLabel) {
            try {
                System.gc();
            } catch (Throwable t) {
                // Ignore all throwables; System.gc() should not throw anything,
                // but just make sure we don't crash here.
            }
            handled = 1;
        }
        return handled;
    }

    /**
     * Timer task that refreshes the displayed figures; it reads the benchmark pair under the same
     * lock menuItemSelected uses to write it.
     */
    class UpdaterTask extends TimerTask {
        public void run()
        {
            Runtime r = Runtime.getRuntime();
            usedMemory = TextUtil.formatNumber(r.totalMemory() - r.freeMemory());
            totalMemory = TextUtil.formatNumber(r.totalMemory());
            freeMemory = TextUtil.formatNumber(r.freeMemory());
            synchronized(benchmarkLock) {
                // Until a benchmark exists, both benchmark lines show "???".
                if (benchmarkTimeStamp == -1) {
                    bmByteDelta = "???";
                    bmDeltaPerSec = "???";
                } else {
                    long currentUsedMemory = r.totalMemory() - r.freeMemory();
                    long deltaUsedMemory = currentUsedMemory - benchmarkMemoryUsed;
                    long deltaMS = System.currentTimeMillis() - benchmarkTimeStamp;
                    bmByteDelta = TextUtil.formatNumber(deltaUsedMemory);
                    // Scales to bytes per minute: 120000 bytes over 30000 ms gives
                    // 120000*60000/30000 = 240000. When no millisecond has passed, the previous
                    // text is kept and no division by zero happens.
                    if (deltaMS > 0) {
                        bmDeltaPerSec = TextUtil.formatNumber((deltaUsedMemory*1000*60)/deltaMS);
                    }
                }
            }
            updateRichText();
            Application.repaint();
        }
    };

    private void updateRichText()
    {

        // Each line starts with a style directive before '|', with labels bold and values plain.
        setRichText(
            "style:bold;|Used Memory:\n"
                + "style:plain;|" + usedMemory + "\n"
            + "style:bold;|Free Memory:\n"
                + "style:plain;|" + freeMemory + "\n"
            + "style:bold;|Total Memory:\n"
                + "style:plain;|" + totalMemory + "\n"
            + "style:bold;|since benchmark (total):\n"
                + "style:plain;|" + bmByteDelta + "\n"
            + "style:bold;|since benchmark (byte/min):\n"
                + "style:plain;|" + bmDeltaPerSec + "\n"
        );
    }
}
