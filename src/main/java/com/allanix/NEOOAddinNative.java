/*
 * Loads the native library and forwards UNO callbacks to native methods. The constructor looks up
 * the desktop and the global event broadcaster. It then initializes the native side and subscribes
 * to document events application-wide. Key events reach OnKeyEvent wherever an instance is
 * installed as a key handler.
 */
package com.allanix;

import com.sun.star.text.XTextDocument;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

class NEOOAddinNative implements com.sun.star.document.XEventListener, com.sun.star.awt.XKeyHandler {

    static {
        // Runs once when the class is first loaded; if the library cannot be found, that first use
        // throws UnsatisfiedLinkError.
        System.loadLibrary("NEOOAddin2");
    }
    /**
     * Both fields are set once by the constructor and are not changed afterwards in this class.
     */
    public XComponentContext Context;
    public com.sun.star.frame.XDesktop Desktop;

    public native void OnInitialize();

    public native void OnButtonClick(XTextDocument xDocument, String EventProc, String Param);

    public native void OnEvent(String Event, Object Sender);

    public native boolean OnKeyEvent(boolean pressed, char KeyChar, short KeyCode, short Modifiers);

    public NEOOAddinNative(XComponentContext context) throws com.sun.star.uno.Exception {
        Context = context;
        Desktop = UnoRuntime.queryInterface(
                com.sun.star.frame.XDesktop.class,
                Context.getServiceManager().createInstanceWithContext(
                "com.sun.star.frame.Desktop",
                Context));

        com.sun.star.document.XEventBroadcaster broadcaster = UnoRuntime.queryInterface(
                com.sun.star.document.XEventBroadcaster.class,
                Context.getServiceManager().createInstanceWithContext(
                "com.sun.star.frame.GlobalEventBroadcaster",
                Context));

        // OnInitialize runs before addEventListener, so no OnEvent call can reach the native side
        // before it is initialized.
        OnInitialize();

        broadcaster.addEventListener(this);
    }

    public void notifyEvent(com.sun.star.document.EventObject Event) {
        // Events with a null or empty name are dropped.
        if (Event != null && Event.EventName != null && Event.EventName.length() > 0) {
            OnEvent(Event.EventName, Event.Source);
        }
    }

    public void disposing(com.sun.star.lang.EventObject Source) {
    }

    // KeyHandler
    public boolean keyPressed(com.sun.star.awt.KeyEvent Event) {
        // OnKeyEvent's result is returned as is; under XKeyHandler, true marks the event as
        // consumed.
        return this.OnKeyEvent(true, Event.KeyChar, Event.KeyCode, Event.Modifiers);
    }

    public boolean keyReleased(com.sun.star.awt.KeyEvent Event) {
        return this.OnKeyEvent(false, Event.KeyChar, Event.KeyCode, Event.Modifiers);
    }
}
