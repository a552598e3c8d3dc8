/*
 * Stand-in for the vendor printer apps' print service (another app, outside this project): the
 * Messenger handler that a printer plugin binds to and sends its print requests. It "prints" by
 * reading the image's size from the file that the request names, and replies in every form the
 * plugins read.
 */
package standin;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VendorPrintService extends Handler {
    /** The requests received: message code and data. */
    public final List<Message> requests = new ArrayList<>();

    public VendorPrintService() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message request) {
        Bundle data = request.getData();
        Message copy = Message.obtain(null, request.what);
        copy.setData(new Bundle(data));
        requests.add(copy);

        String path = data.containsKey("img_path") ? data.getString("img_path") : data.getString("IMAGE_LOCATION");
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        if (path != null && new File(path).isFile()) {
            BitmapFactory.decodeFile(path, size);
        }
        Bundle reply = new Bundle();
        if (size.outWidth > 0 && size.outHeight > 0) {
            String printed = "Printed " + new File(path).getName() + " (" + size.outWidth + "x" + size.outHeight + ")";
            reply.putString("result", printed);
            reply.putString("RESPONSE", printed);
            reply.putBoolean("STATUS", true);
        } else {
            reply.putString("disconnect", "disconnect");
            reply.putBoolean("STATUS", false);
            reply.putString("RESPONSE", "Cannot read image " + path);
        }
        Message answer = Message.obtain(null, request.what);
        answer.setData(reply);
        try {
            request.replyTo.send(answer);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
