/*
 * Implements a UNO protocol handler that claims only URLs whose protocol is
 * "com.allanix.neooaddin:" and acts as the dispatcher for them. Every instance shares one static
 * NEOOAddinNative, created by the first constructor call. When initialize gets a frame, it keeps
 * that frame's text document and installs the shared native object as the controller's key
 * handler. dispatch then passes that document, the URL path and an optional string argument to the
 * native side. The document stays null until initialize has received a frame.
 */
package com.allanix;

import com.sun.star.awt.XUserInputInterception;
import com.sun.star.frame.DispatchDescriptor;
import com.sun.star.frame.XDispatch;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.frame.XFrame;
import com.sun.star.lang.XInitialization;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.lang.XSingleComponentFactory;
import com.sun.star.lib.uno.helper.Factory;
import com.sun.star.lib.uno.helper.WeakBase;
import com.sun.star.registry.XRegistryKey;
import com.sun.star.text.XTextDocument;
import com.sun.star.uno.AnyConverter;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.URL;

/**
 * UNO protocol handler that routes every URL with the "com.allanix.neooaddin:" protocol to
 * one shared native object; it acts as its own dispatcher.
 */
public class NEOOAddin extends WeakBase implements XServiceInfo, XDispatchProvider, XInitialization, XDispatch {

    private final XComponentContext xContext;

    private XFrame xFrame;
    private XTextDocument xDocument;
    /**
     * Static, so one native object serves every handler instance, along with its library load and
     * its global event registration.
     */
    private static NEOOAddinNative nativeAddin;

    private static final String m_implementationName = "com.allanix.neooaddin";
    private static final String[] m_serviceNames = {"com.sun.star.frame.ProtocolHandler"};

    public NEOOAddin(XComponentContext context) throws com.sun.star.uno.Exception {
        xContext = context;
        // Only the first construction creates the native object; later instances reuse it.
        if (null == nativeAddin) {
            nativeAddin = new NEOOAddinNative(xContext);
        }
    }

    /**
     * The UNO loader calls this; it returns null for any other implementation name, which tells
     * the loader this class does not provide that implementation.
     */
    public static XSingleComponentFactory __getComponentFactory(String sImplementationName) {
        XSingleComponentFactory xFactory = null;

        if (sImplementationName.equals(m_implementationName)) {
            xFactory = Factory.createComponentFactory(NEOOAddin.class, m_serviceNames);
        }
        return xFactory;
    }

    public static boolean __writeRegistryServiceInfo(XRegistryKey xRegistryKey) {
        return Factory.writeRegistryServiceInfo(m_implementationName, m_serviceNames, xRegistryKey);
    }

    public String getImplementationName() {
        return m_implementationName;
    }

    public boolean supportsService(String sService) {
        int len = m_serviceNames.length;

        // Matching is exact and case-sensitive against the single registered service name.
        for (int i = 0; i < len; i++) {
            if (sService.equals(m_serviceNames[i])) {
                return true;
            }
        }
        return false;
    }

    public String[] getSupportedServiceNames() {
        return m_serviceNames;
    }

    public XDispatch queryDispatch(URL aURL, String sTargetFrameName, int iSearchFlags) {
        // The frame name and search flags are ignored; the protocol must match exactly, including
        // the trailing colon.
        if (aURL.Protocol.equals("com.allanix.neooaddin:")) {
            return this;
        }

        return null;
    }

    public XDispatch[] queryDispatches(DispatchDescriptor[] seqDescriptors) {
        int nCount = seqDescriptors.length;
        // The result has one entry per descriptor in the same order, and the entry is null where
        // the protocol does not match.
        XDispatch[] seqDispatcher = new XDispatch[seqDescriptors.length];

        for (int i = 0; i < nCount; ++i) {
            seqDispatcher[i] = queryDispatch(seqDescriptors[i].FeatureURL,
                                             seqDescriptors[i].FrameName,
                                             seqDescriptors[i].SearchFlags);
        }
        return seqDispatcher;
    }

    // XInitialization
    public void initialize(Object[] args) throws com.sun.star.uno.Exception {
        if (args.length > 0) {
            // The first argument is taken as the frame this handler is bound to; any further
            // arguments are not used.
            xFrame = UnoRuntime.queryInterface(XFrame.class, args[0]);
            xDocument = UnoRuntime.queryInterface(XTextDocument.class, xFrame.getController().getModel());
            XUserInputInterception xInterception = UnoRuntime.queryInterface(XUserInputInterception.class, xFrame.getController());
            // Removing before adding means the shared handler is registered only once on this
            // controller, even when several instances are initialized for the same frame.
            xInterception.removeKeyHandler(nativeAddin);
            xInterception.addKeyHandler(nativeAddin);
        }
    }

    // com.sun.star.frame.XDispatch
    public void dispatch(URL aURL, com.sun.star.beans.PropertyValue[] aArguments) {
        if (aURL.Protocol.equals("com.allanix.neooaddin:")) {
            String Param = "";
            // Param stays the empty string when there are no arguments or the first value is not a
            // string; a conversion failure in the catch also leaves it empty.
            if (aArguments != null && aArguments.length > 0 && AnyConverter.isString(aArguments[0].Value)) {
                try {
                    Param = AnyConverter.toString(aArguments[0].Value);
                } catch (com.sun.star.lang.IllegalArgumentException ex) {
                }
            }

            // The URL path names the action for the native side, for example
            // "com.allanix.neooaddin:Insert" passes "Insert".
            nativeAddin.OnButtonClick(xDocument, aURL.Path, Param);
        }
    }

    /**
     * Status listeners are accepted and ignored, so no feature state is ever reported.
     */
    public void addStatusListener(com.sun.star.frame.XStatusListener xControl, com.sun.star.util.URL aURL) {
    }

    public void removeStatusListener(com.sun.star.frame.XStatusListener xControl, com.sun.star.util.URL aURL) {
    }

}
