package com.sk.jclient.services;

import com.sk.jclient.ActionRequest;
import com.sk.jclient.AppController;
import com.sk.jclient.js.JsValue;
import com.sk.jclient.ui.components.MainCanvas;
import com.sk.jclient.util.BmpEncoder;

import javax.microedition.lcdui.Image;

/**
 * Service "qatest": in QA mode, "savescreen" writes the screen as the canvas last drew it to a
 * BMP file under the name the script gives.
 */
public final class QATestService implements ServiceHandler {

    public final void handle(ActionRequest request, AppController appController) {
        Image screen = MainCanvas.getInstance().getBuffer();
        // Any other command, or no drawn buffer yet, gives false and writes nothing.
        if ("savescreen".equals(request.command) && screen != null) {
            int w = screen.getWidth();
            int h = screen.getHeight();
            int[] argb = new int[w * h];
            screen.getRGB(argb, 0, w, 0, 0, w, h);
            // BmpEncoder takes three bytes a pixel, blue first as a BMP stores them
            byte[] pixels = new byte[w * h * 3];
            for (int i = 0; i < argb.length; i++) {
                // getRGB gives ARGB ints and alpha is dropped: 0xFF336699 becomes bytes 0x99,
                // 0x66, 0x33.
                pixels[i * 3] = (byte) argb[i];
                pixels[i * 3 + 1] = (byte) (argb[i] >> 8);
                pixels[i * 3 + 2] = (byte) (argb[i] >> 16);
            }
            // The old file goes first so the new image does not land on top of it.
            AppController.resourceStore.deleteFile(request.args[0].toString());
            new BmpEncoder().write(request.args[0].toString(), pixels, w, h, AppController.resourceStore);
            request.result = JsValue.TRUE;
        } else {
            request.result = JsValue.FALSE;
        }
    }

    public final void shutdown() {
    }
}
