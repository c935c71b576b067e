/*
 * Wraps a java_websocket client that starts a TLS connection as soon as it is constructed and
 * reports events to a QmRtcListener. Incoming text is parsed with Gson into WebRtcBean, and its
 * event name picks the listener callback. Outgoing requests are built as WebRtcBean objects,
 * serialised with Gson and sent only while the socket is open. The client field is shared state:
 * onClose sets it to null after closing, and after that every send or join is dropped without
 * notice.
 */
package com.priberel.teacher.ui.qiaoma.rtc;

import com.priberel.teacher.ui.webrtc.DataBean;
import com.priberel.teacher.ui.webrtc.WebRtcBean;
import com.priberel.teacher.util.Utility;

import java.net.URI;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class AndWebClient {

    private WebSocketClient client;


    /**
     * Creates the WebSocket client for the given server URI and starts connecting.
     *
     * @param serverUri The URI of the WebSocket server to which to connect
     */
    public AndWebClient(String serverUri, final QmRtcListener listener) {
        try {
            // This anonymous subclass routes the socket callbacks. If new URI throws, the
            // exception is only printed and client stays null, so later calls do nothing.
            client = new WebSocketClient(new URI(serverUri)) {
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    Utility.DebugMsg("websocket连接成功");
                    listener.onServerOk();
                }

                @Override
                public void onMessage(String message) {
                    Utility.DebugMsg("--websocket--onMessage--" + message);
                    WebRtcBean responseMessage = Utility.CreateGson().fromJson(message, WebRtcBean.class);
                    // agreeJoinRoom calls onJoinOk, refuseJoinRoom calls onJoinFail(null), and
                    // applyJoinRoomError calls onJoinFail with the server's message; any other
                    // event is only logged.
                    if (responseMessage.getEvent().equals("agreeJoinRoom")) {
                        listener.onJoinOk();
                    } else if (responseMessage.getEvent().equals("refuseJoinRoom")) {
                        listener.onJoinFail(null);
                    } else if (responseMessage.getEvent().equals("applyJoinRoomError")) {
                        listener.onJoinFail(responseMessage.getMsg());
                    }
                }

                // A close is only logged here: the listener is not told and client is not cleared.
                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Utility.DebugMsg("--websocket连接已关闭--");
                }

                @Override
                public void onError(Exception ex) {
                    Utility.DebugMsg("--websocket--onError--" + ex.getMessage());
                }
            };
            // Connecting starts inside the constructor; java_websocket's connect() returns at
            // once, and onOpen arrives later on the library's own thread.
            connectSecure();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void connectSecure() {
        try {
            // Default trust managers validate the server's certificate chain
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Passing null key managers means no client certificate is offered.
            sslContext.init(null, null, new SecureRandom());
            // The socket has to be set before connect() so that the connection runs over the TLS
            // socket rather than a plain one.
            client.setSocket(sslContext.getSocketFactory().createSocket());
            client.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void onSend(Object message) {
        try {
            // A message sent before onOpen or after the close is dropped without error, so callers
            // get no sign that nothing went out.
            if (client != null && client.isOpen()) {
                String req = Utility.CreateGson().toJson(message);
                Utility.DebugMsg("--websocket发送消息--" + req);
                client.send(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends applyJoinRoom with the room key and user id; the result comes back later through
     * onMessage as one of the three join events.
     */
    public void joinRoom(String roomName, String userId) {
        WebRtcBean webRtcBean = new WebRtcBean();
        webRtcBean.setEvent("applyJoinRoom");
        DataBean dataBean = new DataBean();
        dataBean.setRoomKey(roomName);
        dataBean.setUserId(userId);
        webRtcBean.setData(dataBean);
        onSend(webRtcBean);
    }

    /**
     * Sends a bare quit event with no data; the socket stays open until onClose is called.
     */
    public void onExit(){
        WebRtcBean webRtcBean = new WebRtcBean();
        webRtcBean.setEvent("quit");
        onSend(webRtcBean);
    }

    /**
     * client is cleared only if it was open, so a client that never connected stays referenced.
     */
    public  void onClose(){
        try {
            if (client != null && client.isOpen()) {
                client.close();
                client=null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * java_websocket runs onOpen and onMessage on its own thread, so these callbacks do not run on
     * the caller's thread.
     */
    public interface QmRtcListener {
        void onServerOk();

        void onJoinOk();

        void onJoinFail(String errorMsg);
    }

}
