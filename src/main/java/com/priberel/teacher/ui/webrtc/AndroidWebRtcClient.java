/*
 * Runs audio and optional video calls over WebRTC, using a WebSocket as the signalling channel.
 * The three-argument constructor creates the peer connection factory, opens the socket and
 * prepares the ICE servers and offer constraints. setUserMedia then builds the local stream and
 * creates either one Peer, when groupType is empty, or one Peer for each other user in a group
 * call. Incoming socket events drive the offer, answer and ICE exchange on those peers, and each
 * Peer reports its created descriptions, candidates, streams and connection states back through
 * RtcListener. Nearly all state is static, so every instance shares one call, and onDestroy tears
 * it down.
 */
package com.priberel.teacher.ui.webrtc;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.priberel.teacher.util.Utility;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.LinkedList;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * WebSocket客户端
 */

public class AndroidWebRtcClient {

    /**
     * Every field except pcConstraints is static, so all instances share one socket, factory, set
     * of peers and call parameters. Each constructor replaces the shared listener, and the
     * three-argument one also replaces the socket and factory.
     */
    private static WebSocketClient client;
    private static RtcListener mListener;
    private static String type, room, pub, quitId, sendId, groupType, usersId;
    private static int otherId, serverId, thirdId, HF, MUTE, CAMERA;
    private static PeerConnectionParameters pcParams;
    /**
     * Filled by each three-argument constructor and emptied by onDestroy. Every Peer created in
     * between connects with this list.
     */
    private static final LinkedList<PeerConnection.IceServer> iceServers =
            new LinkedList<>();
    private static PeerConnectionFactory factory;
    private static Peer peer;
    private static MediaStream localMS, remoteMs;
    private static VideoSource videoSource;
    private static VideoTrack videoTrack;
    private static AudioTrack audioTrack;
    private static VideoRenderer.Callbacks localRender, remoteRender;
    private static VideoRenderer remoteVr, locVr;
    private static boolean isReceiver;
    /**
     * Group-call peers, keyed by user id exactly as it appears in the comma-separated user lists.
     * When groupType is empty, the single peer field is used instead.
     */
    private static HashMap<String, Peer> peers = new HashMap<String, Peer>();
    public static HashMap<String, VideoRenderer> remoteRenderMap=new HashMap<String, VideoRenderer>();
    public static HashMap<String, MediaStream> remoteMediaMap = new HashMap<String, MediaStream>();
    /**
     * Per-instance constraints, filled by the three-argument constructor and used by every
     * createPeerConnection, createOffer and createAnswer made through this instance and its Peers.
     */
    private MediaConstraints pcConstraints = new MediaConstraints();
    public static Thread mTimeThread;

    public AndroidWebRtcClient() {

    }

    /**
     * Only sets the shared listener. The socket, factory and parameters from an earlier
     * three-argument construction stay in place.
     */
    public AndroidWebRtcClient(RtcListener listener) {
        mListener = listener;
    }

    public AndroidWebRtcClient(RtcListener listener, String host, PeerConnectionParameters params) {
        mListener = listener;
        pcParams = params;
        // The factory must exist before setUserMedia or any Peer is created, because both call
        // into it.
        factory = new PeerConnectionFactory();
        try {
            // connect performs the handshake on the library's own thread, so onOpen, onMessage,
            // onClose and onError run there and not on the caller's thread.
            client = new WebSocketClient(new URI(host)) {
                @Override
                public void onOpen(ServerHandshake serverHandshake) {
                    mListener.onServerOk();
                }

                @Override
                public void onMessage(String s) {
                    Gson gson = new Gson();
                    // Each text message is parsed as a WebRtcBean and dispatched on its event
                    // name. Events with no branch here, and error, cause no action.
                    WebRtcBean bean = gson.fromJson(s, WebRtcBean.class);
                    if (bean.getEvent().equals("call_ok")) {
                        mListener.onCallOk();
                    } else if (bean.getEvent().equals("join_ok")) {
                        // After joining, a one-to-one call makes an offer on its single peer. A
                        // group call splits the user ids in the reply, e.g. "4,9", and makes
                        // offers only on stored peers whose id matches. Ids with no Peer are
                        // skipped.
                        if (TextUtils.isEmpty(groupType)) {
                            peer.pc.createOffer(peer, pcConstraints);
                        } else {
                            String[] array = bean.getData().getUsers().split(",");
                            for (String user : array) {
                                for (Peer peer : peers.values()) {
                                    if (peer.id.equals(user)) {
                                        peer.pc.createOffer(peer, pcConstraints);
                                    }
                                }
                            }
                        }
                    } else if (bean.getEvent().equals("offer")) {
                        if (TextUtils.isEmpty(groupType)) {
                            peer.pc.setRemoteDescription(peer, bean.getData().getSdp());
                            // The remote offer has to be applied before createAnswer. The answer
                            // then arrives in Peer.onCreateSuccess, which sets it locally and
                            // passes it to the listener.
                            peer.pc.createAnswer(peer, pcConstraints);
                        } else {
                            // In a group call, the sender id fuid selects which stored peer this
                            // offer belongs to.
                            Peer mPeer = peers.get(bean.getData().getFuid());
                            mPeer.pc.setRemoteDescription(mPeer, bean.getData().getSdp());
                            mPeer.pc.createAnswer(mPeer, pcConstraints);
                        }
                    } else if (bean.getEvent().equals("answer")) {
                        if (TextUtils.isEmpty(groupType)) {
                            peer.pc.setRemoteDescription(peer, bean.getData().getSdp());
                        } else {
                            Peer mPeer = peers.get(bean.getData().getFuid());
                            mPeer.pc.setRemoteDescription(mPeer, bean.getData().getSdp());
                        }
                    } else if (bean.getEvent().equals("_ice_candidate")) {
                        // Remote candidates go to the single peer or, in group mode, to the peer
                        // named by fuid.
                        if (TextUtils.isEmpty(groupType)) {
                            peer.pc.addIceCandidate(bean.getData().getCandidate());
                        } else {
                            Peer mPeer = peers.get(bean.getData().getFuid());
                            mPeer.pc.addIceCandidate(bean.getData().getCandidate());
                        }
                    } else if (bean.getEvent().equals("quit")) {
                        // The listener receives the id and the live count carried in the quit
                        // message.
                        mListener.onQuit(bean.getData().getId(), bean.getData().getLiveCount());
                    } else if (bean.getEvent().equals("error")) {

                    }
                }

                @Override
                public void onClose(int i, String s, boolean b) {
                    Utility.DebugMsg(s);
                }

                @Override
                public void onError(Exception e) {
                    Utility.DebugMsg(e.getMessage());
                }
            };
            client.connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        // Initialize the ICE servers
        iceServers.add(new PeerConnection.IceServer("stun:stun.ideasip.com"));
        iceServers.add(new PeerConnection.IceServer("turn:numb.viagenie.ca", "turn-user@example.com", "TURN_PASSWORD"));

        pcConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        // pcParams must not be null here. Audio reception is always requested, video reception
        // follows videoCallEnabled, and DTLS-SRTP key agreement is added as an optional
        // constraint.
        String key = pcParams.videoCallEnabled ? "true" : "false";
        pcConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", key));

        pcConstraints.optional.add(
                new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
    }

    /**
     * Sends raw text on the signalling socket. Nothing is sent when no socket exists, as before
     * construction or after onDestroy.
     */
    public void onSend(String msg) {
        if (client != null) {
            client.send(msg);
        }
    }

    /**
     * Stops the timer first, releases connections and tracks before the factory that made them,
     * and closes the socket last. Any exception skips the remaining steps and is only printed,
     * though the objects handled before it are already released.
     */
    public void onDestroy() {
        try {
            timeInterrupt();
            if (TextUtils.isEmpty(groupType)) {
                if (peer != null && peer.pc != null) {
                    peer.pc.dispose();
                    peer.pc = null;
                }
            } else {
                if (localMS != null) {
                    localMS.removeTrack(videoTrack);
                }
                if (videoTrack != null && locVr != null) {
                    videoTrack.removeRenderer(locVr);
                    locVr.dispose();
                    videoTrack.dispose();
                }
                // Each peer is disposed inside its own try, so one failure does not stop the rest.
                // The map is then cleared so a later group setup starts empty.
                for (Peer peer : peers.values()) {
                    if (peer != null && peer.pc != null) {
                        try {
                            peer.pc.removeStream(localMS);
                            peer.pc.dispose();
                        } catch (Exception e) {
                            Utility.DebugMsg(e.getMessage());
                        }
                    }
                }
                peers.clear();
            }

            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
            }
            if (factory != null) {
                factory.dispose();
                factory = null;
            }
            // Nulling client makes isWebRtcAlive return false and onSend do nothing until a new
            // three-argument construction.
            client.close();
            client = null;
            iceServers.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void onPause() {

    }

    public void onResume() {

    }

    public void switchCamera() {

    }

    /**
     * Needs the three-argument constructor to have set the factory and pcParams, and groupType and
     * usersId to be set beforehand. The local stream is built before any Peer because each Peer
     * adds it to its connection when created. Users equal to the otherId parameter are skipped:
     * with usersId "3,7,9" and otherId 7, peers are made for "3" and "9".
     */
    public void setUserMedia(Integer otherId, VideoRenderer.Callbacks localRender, VideoRenderer.Callbacks remoteRender) {
        this.localRender = localRender;
        this.remoteRender = remoteRender;
        localMS = factory.createLocalMediaStream("ARDAMS");
        if (pcParams.videoCallEnabled) {
            setCamera();
        }
        AudioSource audioSource = factory.createAudioSource(new MediaConstraints());
        audioTrack = factory.createAudioTrack("ARDAMSa0", audioSource);
        localMS.addTrack(audioTrack);
        // The listener gets the local stream before any peer connection exists.
        mListener.onLocalStream(localMS);

        if (TextUtils.isEmpty(groupType)) {
            peer = this.new Peer();
        } else {
            String[] array = usersId.split(",");
            for (String user : array) {
                if (!otherId.toString().equals(user)) {
                    Peer mPeer = this.new Peer(user);
                    peers.put(user, mPeer);
                }
            }
        }
    }

    /**
     * Creates the local video track from videoSource and attaches a renderer over localRender,
     * which setUserMedia assigns before calling here. The track is then added to the local stream
     * so every Peer created afterwards sends it.
     */
    private void setCamera() {
        MediaConstraints videoConstraints = new MediaConstraints();
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                "maxHeight", Integer.toString(pcParams.videoHeight)));
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                "maxWidth", Integer.toString(pcParams.videoWidth)));
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                "maxFrameRate", Integer.toString(pcParams.videoFps)));
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                "minFrameRate", Integer.toString(pcParams.videoFps)));
        videoTrack = factory.createVideoTrack("ARDAMSv0", videoSource);
        locVr = new VideoRenderer(localRender);
        videoTrack.addRenderer(locVr);
        localMS.addTrack(videoTrack);
    }

    /**
     * Splits a comma-separated list, so "5,8" gives peers for "5" and "8".
     */
    public void addUsers(String usersId) {
        String[] array = usersId.split(",");
        addUsers(array);
    }

    /**
     * Each id gets a new Peer with the local stream attached, replacing any peer already stored
     * under that id. The factory and localMS must already exist.
     */
    public void addUsers(String[] array) {
        for (String user : array) {
            Peer mPeer = this.new Peer(user);
            peers.put(user, mPeer);
        }
    }

    /**
     * Ids not in the map are ignored.
     */
    public void removeUser(String id) {
        Peer peer = peers.get(id);
        if (peer != null) {
            peers.remove(id);
        }
    }

    /**
     * Starts a one-second counter only when none is running, so repeated calls do not stack
     * threads. Each new thread counts from 1 again. timeInterrupt makes sleep throw, which breaks
     * the loop.
     */
    public void startTimerThread() {
        if (mTimeThread == null || !mTimeThread.isAlive()) {
            mTimeThread = new Thread() {
                @Override
                public void run() {
                    int mTime = 1;
                    while (true) {
                        try {
                            Thread.sleep(1000);
                            // upateTime and the listener's onUpdateTime run on this background
                            // thread, and an exception from either also ends the loop.
                            upateTime(mTime);
                            mTime++;
                        } catch (Exception e) {
                            break;
                        }
                    }
                }
            };

            mTimeThread.start();
        }
    }

    /**
     * Formats elapsed seconds as mm:ss, or as hh:mm:ss once an hour has passed. For 75: hours 0,
     * minutes 1, seconds 15, giving "01:15". For 3725: hours 1, minutes 62 reduced to 2 by the
     * modulo, seconds 5, giving "01:02:05".
     */
    public void upateTime(int time) {
        int tHour = time / 3600;
        int tMin = time / 60;
        int tMs = time % 60;
        if (tMin >= 60) {
            tMin %= 60;
        }
        String sHour = tHour < 10 ? "0" + tHour : "" + tHour;
        String sMin = tMin < 10 ? "0" + tMin : "" + tMin;
        String sMs = tMs < 10 ? "0" + tMs : "" + tMs;
        String mTime = "";
        if (tHour > 0) {
            mTime = sHour + ":" + sMin + ":" + sMs;
        } else {
            mTime = sMin + ":" + sMs;
        }
        mListener.onUpdateTime(mTime);
    }

    /**
     * Nulling the field lets the next startTimerThread create a fresh thread at once, without
     * first seeing the interrupted one as still alive.
     */
    public void timeInterrupt() {
        if (mTimeThread != null) {
            mTimeThread.interrupt();
            mTimeThread = null;
        }
    }

    /**
     * True only while a socket object exists, from the three-argument constructor until onDestroy.
     * It does not check whether the socket is actually open.
     */
    public static boolean isWebRtcAlive() {
        if (client != null) {
            return true;
        }
        return false;
    }

    public VideoTrack getVideoTrack() {
        return videoTrack;
    }

    public MediaStream getLocalMS() {
        return localMS;
    }

    public MediaStream getRemoteMs() {
        return remoteMs;
    }

    /**
     * These setters write static fields through this, so a value set on any instance is seen by
     * all of them.
     */
    public void setRemoteMs(MediaStream remoteMs) {
        this.remoteMs = remoteMs;
    }

    public VideoRenderer.Callbacks getLocalRender() {
        return localRender;
    }

    public void setLocalRender(VideoRenderer.Callbacks localRender) {
        this.localRender = localRender;
    }

    public VideoRenderer.Callbacks getRemoteRender() {
        return remoteRender;
    }

    public void setRemoteRender(VideoRenderer.Callbacks remoteRender) {
        this.remoteRender = remoteRender;
    }

    public VideoRenderer getLocVr() {
        return locVr;
    }

    public void setLocVr(VideoRenderer locVr) {
        this.locVr = locVr;
    }

    public VideoRenderer getRemoteVr() {
        return remoteVr;
    }

    public void setRemoteVr(VideoRenderer remoteVr) {
        this.remoteVr = remoteVr;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getPub() {
        return pub;
    }

    public void setPub(String pub) {
        this.pub = pub;
    }

    public int getOtherId() {
        return otherId;
    }

    public void setOtherId(int otherId) {
        this.otherId = otherId;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getSendId() {
        return sendId;
    }

    public void setSendId(String sendId) {
        this.sendId = sendId;
    }

    public static int getThirdId() {
        return thirdId;
    }

    public static void setThirdId(int thirdId) {
        AndroidWebRtcClient.thirdId = thirdId;
    }

    public static String getQuitId() {
        return quitId;
    }

    public static void setQuitId(String quitId) {
        AndroidWebRtcClient.quitId = quitId;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public String getUsersId() {
        return usersId;
    }

    public void setUsersId(String usersId) {
        this.usersId = usersId;
    }

    public boolean isIsReceiver() {
        return isReceiver;
    }

    public void setIsReceiver(boolean isReceiver) {
        this.isReceiver = isReceiver;
    }

    public int getHF() {
        return HF;
    }

    public void setHF(int HF) {
        this.HF = HF;
    }

    public int getMUTE() {
        return MUTE;
    }

    public void setMUTE(int MUTE) {
        this.MUTE = MUTE;
    }

    public int getCAMERA() {
        return CAMERA;
    }

    public void setCAMERA(int CAMERA) {
        this.CAMERA = CAMERA;
    }

    /**
     * Stores the call parameters in the shared fields in one step. An empty or null groupType
     * selects one-to-one handling everywhere else. usersId is not set here and has to come from
     * setUsersId before a group setUserMedia.
     */
    public void saveElement(String type, String room, String pub, int otherId, int serverId,
                            String sendId, int thirdId, String groupType, boolean isReceiver) {
        this.type = type;
        this.room = room;
        this.pub = pub;
        this.otherId = otherId;
        this.serverId = serverId;
        this.sendId = sendId;
        this.thirdId = thirdId;
        this.groupType = groupType;
        this.isReceiver = isReceiver;
    }

    /**
     * Wraps one PeerConnection and serves both as its observer and as the SDP observer for its
     * offers, answers and descriptions. id is null for the one-to-one peer and holds the remote
     * user id in a group call. It is passed with the listener callbacks so the peers can be told
     * apart.
     */
    private class Peer implements SdpObserver, PeerConnection.Observer {
        public PeerConnection pc;
        public String id;
        public int point;

        public Peer() {
            // Creating the connection needs factory and localMS to exist already.
            this.pc = factory.createPeerConnection(iceServers, pcConstraints, this);
            pc.addStream(localMS);
        }

        public Peer(String id) {
            this.id = id;
            this.pc = factory.createPeerConnection(iceServers, pcConstraints, this);
            pc.addStream(localMS);
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // A created offer or answer is first applied as this connection's local description,
            // then handed to the listener with this peer's id.
            pc.setLocalDescription(Peer.this, sdp);

            mListener.onLocalDescription(sdp, id);
        }

        @Override
        public void onSetSuccess() {
            Utility.DebugMsg("----------------");
        }

        @Override
        public void onCreateFailure(String s) {
            Utility.DebugMsg(s);
        }

        @Override
        public void onSetFailure(String s) {
            Utility.DebugMsg(s);
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {

        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            // DISCONNECTED is reported and also signalled as a removed stream with null. CONNECTED
            // and FAILED are only reported, and every other state is ignored.
            if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
                mListener.onIceConnectionChange("DISCONNECTED");
                mListener.onRemoveStream(null);
            } else if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
                mListener.onIceConnectionChange("CONNECTED");
            }else if (iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
                mListener.onIceConnectionChange("FAILED");
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {

        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {

        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            mListener.onIceCandidate(iceCandidate, id);
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            // remoteMs is shared, so in a group call it holds whichever peer's stream arrived
            // last.
            remoteMs = mediaStream;
            if (TextUtils.isEmpty(groupType)) {
                remoteVr = new VideoRenderer(remoteRender);
                // One-to-one calls draw the remote video here, taking the first video track if the
                // stream has one. Group streams are passed to the listener with the peer id.
                if (!remoteMs.videoTracks.isEmpty()) {
                    remoteMs.videoTracks.get(0).addRenderer(remoteVr);
                }
                mListener.onAddStream(remoteMs, null);
            } else {
                mListener.onAddStream(remoteMs, id);
            }
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
            mListener.onRemoveStream(mediaStream);
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {

        }

        @Override
        public void onRenegotiationNeeded() {

        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

        }
    }

    /**
     * Callbacks from the socket, the peer connections and the timer, each arriving on that
     * source's own thread. fuid is null for a one-to-one call and holds the peer id in a group
     * call.
     */
    public static interface RtcListener {
        void onServerOk();

        void onCallOk();

        void onIceConnectionChange(String state);

        void onLocalDescription(SessionDescription sdp, String fuid);

        void onLocalStream(MediaStream localStream);

        void onAddStream(MediaStream remoteStream, String fuid);

        void onRemoveStream(MediaStream remoteStream);

        void onIceCandidate(IceCandidate candidate, String fuid);

        /**
         * The second argument receives the live count from the quit message.
         */
        void onQuit(String fuid, int thirdId);

        void onUpdateTime(String sTime);
    }

}
