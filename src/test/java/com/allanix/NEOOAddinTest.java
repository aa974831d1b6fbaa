/*
 * Tests a protocol handler by creating it through its own component factory with a mocked office
 * context, then checking its behaviour two ways: Mockito verifications on the mocked frame,
 * controller and global event broadcaster, and lines appended to a log file whose path comes from
 * an environment variable. The context and broadcaster are static and set once before any test,
 * while each test builds fresh frames. Because the log keeps growing across tests, most checks
 * take the current line count as a mark first and compare only the lines written after it.
 */
package com.allanix;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.sun.star.awt.KeyEvent;
import com.sun.star.awt.XKeyHandler;
import com.sun.star.awt.XUserInputInterception;
import com.sun.star.beans.PropertyValue;
import com.sun.star.document.EventObject;
import com.sun.star.document.XEventBroadcaster;
import com.sun.star.document.XEventListener;
import com.sun.star.frame.DispatchDescriptor;
import com.sun.star.frame.XController;
import com.sun.star.frame.XDispatch;
import com.sun.star.frame.XFrame;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.text.XTextDocument;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.URL;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;

/**
 * Handlers are made as the office makes them; what reached the native side is read from the
 * stand-in's log. The native object is shared by the JVM, so the office's mocks are too.
 */
public class NEOOAddinTest {

    /**
     * If NEOOADDIN2_LOG is unset, getenv returns null and the File constructor throws, so the
     * class fails to load.
     */
    private static final File LOG = new File(System.getenv("NEOOADDIN2_LOG"));
    private static XComponentContext context;
    private static XEventBroadcaster broadcaster;

    @BeforeClass
    public static void office() throws Exception {
        // Deleting the log before any handler exists lets nativeStartsOnceAndGetsNamedEvents count
        // OnInitialize over the whole file and expect exactly one.
        LOG.delete();
        context = mock(XComponentContext.class);
        XMultiComponentFactory serviceManager = mock(XMultiComponentFactory.class);
        broadcaster = mock(XEventBroadcaster.class);
        when(context.getServiceManager()).thenReturn(serviceManager);
        // Only this exact service name with this context yields the broadcaster; any other call on
        // the mocked service manager returns null.
        when(serviceManager.createInstanceWithContext("com.sun.star.frame.GlobalEventBroadcaster", context)).thenReturn(broadcaster);
    }

    private static XFrame frame() {
        XFrame frame = mock(XFrame.class);
        // The extra interface lets the controller be cast to XUserInputInterception, which
        // keyHandler and the key tests rely on.
        XController controller = mock(XController.class, withSettings().extraInterfaces(XUserInputInterception.class));
        when(frame.getController()).thenReturn(controller);
        when(controller.getModel()).thenReturn(mock(XTextDocument.class));
        return frame;
    }

    private static NEOOAddin handler(XFrame frame) throws Exception {
        // The frame is the single construction argument, so each handler is tied to the frame it
        // was created for.
        return (NEOOAddin) NEOOAddin.__getComponentFactory("com.allanix.neooaddin")
                .createInstanceWithArgumentsAndContext(new Object[] {frame}, context);
    }

    private static List<String> log() throws Exception {
        // A missing file counts as empty, so a mark taken before anything is written is 0.
        return LOG.exists() ? Files.readAllLines(LOG.toPath()) : Collections.<String>emptyList();
    }

    private static List<String> logSince(int mark) throws Exception {
        List<String> lines = log();
        // For example, with four lines at the mark and two written afterwards, this returns only
        // those two.
        return lines.subList(mark, lines.size());
    }

    private static URL url(String protocol, String path) {
        URL url = new URL();
        url.Protocol = protocol;
        url.Path = path;
        return url;
    }

    private static XKeyHandler keyHandler(XFrame frame) {
        ArgumentCaptor<XKeyHandler> captor = ArgumentCaptor.forClass(XKeyHandler.class);
        // Plain verify means exactly one call, so this also asserts the handler was added only
        // once.
        verify((XUserInputInterception) frame.getController()).addKeyHandler(captor.capture());
        return captor.getValue();
    }

    @Test
    public void registration() throws Exception {
        assertTrue(handler(frame()).supportsService("com.sun.star.frame.ProtocolHandler"));
        assertNull(NEOOAddin.__getComponentFactory("com.allanix.other"));
    }

    @Test
    public void routing() throws Exception {
        NEOOAddin handler = handler(frame());
        URL ours = url("com.allanix.neooaddin:", "Insert");
        URL other = url(".uno:", "Save");
        assertSame(handler, handler.queryDispatch(ours, "", 0));
        assertNull(handler.queryDispatch(other, "", 0));
        XDispatch[] dispatches = handler.queryDispatches(new DispatchDescriptor[] {
            new DispatchDescriptor(ours, "", 0), new DispatchDescriptor(other, "", 0), new DispatchDescriptor(ours, "", 0)});
        // The result keeps the length and order of the descriptors, with null for each entry whose
        // protocol is not handled.
        assertArrayEquals(new XDispatch[] {handler, null, handler}, dispatches);
    }

    @Test
    public void frameRegistersKeyHandlerOnce() throws Exception {
        XFrame frame = frame();
        handler(frame);
        XKeyHandler keyHandler = keyHandler(frame);
        XUserInputInterception controller = (XUserInputInterception) frame.getController();
        InOrder order = inOrder(controller);
        // The same handler is removed before it is added, and addKeyHandler is still called only
        // once.
        order.verify(controller).removeKeyHandler(keyHandler);
        order.verify(controller).addKeyHandler(keyHandler);
    }

    @Test
    public void dispatchPassesPathAndFirstStringArgument() throws Exception {
        NEOOAddin handler = handler(frame());
        int mark = log().size();
        URL insert = url("com.allanix.neooaddin:", "Insert");
        handler.dispatch(insert, new PropertyValue[] {new PropertyValue("Text", 0, "hello", null)});
        handler.dispatch(insert, new PropertyValue[0]);
        handler.dispatch(insert, new PropertyValue[] {new PropertyValue("Text", 0, 5, null)});
        // A missing first argument and a non-string value such as 5 both reach the native side as
        // an empty quoted string.
        assertEquals(Arrays.asList("OnButtonClick Insert \"hello\" document", "OnButtonClick Insert \"\" document",
                "OnButtonClick Insert \"\" document"), logSince(mark));
    }

    @Test
    public void nativeStartsOnceAndGetsNamedEvents() throws Exception {
        handler(frame());
        handler(frame());
        // Two handlers are created but the native side initialises once, and verify below shows a
        // single listener was registered with the shared broadcaster.
        assertEquals(1, Collections.frequency(log(), "OnInitialize"));
        ArgumentCaptor<XEventListener> captor = ArgumentCaptor.forClass(XEventListener.class);
        verify(broadcaster).addEventListener(captor.capture());
        int mark = log().size();
        captor.getValue().notifyEvent(new EventObject(null, "OnNew"));
        captor.getValue().notifyEvent(new EventObject(null, ""));
        captor.getValue().notifyEvent(new EventObject(null, null));
        // Events with an empty or null name produce no log line.
        assertEquals(Arrays.asList("OnEvent OnNew"), logSince(mark));
    }

    @Test
    public void keysReachNative() throws Exception {
        XFrame frame = frame();
        handler(frame);
        XKeyHandler keyHandler = keyHandler(frame);
        KeyEvent key = new KeyEvent();
        key.KeyChar = 'a';
        // KeyChar 'a' is logged as its character code 97, while KeyCode 512 and Modifiers 1 are
        // passed through unchanged.
        key.KeyCode = 512;
        key.Modifiers = 1;
        int mark = log().size();
        // Returning false from both methods means the key event is not consumed, so the office
        // goes on handling it.
        assertFalse(keyHandler.keyPressed(key));
        assertFalse(keyHandler.keyReleased(key));
        assertEquals(Arrays.asList("OnKeyEvent pressed 97 512 1", "OnKeyEvent released 97 512 1"), logSince(mark));
    }
}
