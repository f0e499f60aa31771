// Stand-in for the Sunmi built-in printer (a device): it keeps what it printed.
package sunmi;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SunmiPrinter {
    private final List<String> printed = new CopyOnWriteArrayList<>();

    public SunmiPrinter(Context context) {
    }

    public void printText(String text) {
        printed.add(text);
    }

    public List<String> getPrinted() {
        return printed;
    }
}
