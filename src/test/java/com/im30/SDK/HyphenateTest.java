/*
 * Drives the Hyphenate voice-chat wrapper through GameHost command lines and checks the callbacks
 * the game hears. It covers login and room preconditions, recording through the microphone shadow
 * with its playback length, a denied microphone, messages from other players created by
 * GameHost.player, and the rule that only messages of the current room sent after entry are
 * forwarded. @Before launches the app anew, so heard starts empty in every test.
 */
package com.im30.SDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

import org.cocos2dx.host.AudioDevice;
import org.cocos2dx.host.GameHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HyphenateTest {

    @Before
    public void launch() {
        GameHost.launch();
    }

    /** Logs in and enters the room; the wait keeps the entry time apart from later messages. */
    static void enter(String room) throws Exception {
        GameHost.call("hyphenateLogin player1 secret");
        GameHost.call("hyphenateGotoRoom " + room);
        Thread.sleep(5);
        // Dropping the login and enter callbacks leaves heard with only what follows entry.
        GameHost.heard.clear();
    }

    /** The message id that the game was told of last. */
    static String lastMessageId() {
        String last = GameHost.heard.get(GameHost.heard.size() - 1);
        assertTrue(last, last.startsWith("onHyphenateMessages "));
        // For "onHyphenateMessages id player1 Hero" the second word is the message id.
        return last.split(" ")[1];
    }

    @Test
    public void loginNeedsAPassword() throws Exception {
        // GameHost fills a missing argument with an empty string, so this login has no password
        // and fails with 102.
        GameHost.call("hyphenateLogin player1");
        GameHost.call("hyphenateLogin player1 secret");
        assertEquals(List.of("onHyphenateLogin 102 invalid password", "onHyphenateLogin 0 "), GameHost.heard);
    }

    @Test
    public void enteringARoomNeedsALogin() throws Exception {
        // Entering before login is refused with 201; the same room works once logged in.
        GameHost.call("hyphenateGotoRoom room1");
        GameHost.call("hyphenateLogin player1 secret");
        GameHost.call("hyphenateGotoRoom room1");
        assertEquals(List.of("onHyphenateEnterRoom 201 User is not logged in", "onHyphenateLogin 0 ", "onHyphenateEnterRoom 0 room1"),
                GameHost.heard);
    }

    @Test
    public void aRecordingIsSentToTheRoomAndComesBackToPlay() throws Exception {
        enter("room1");
        assertTrue(Hyphenate.getInstance().canDoRecord());
        GameHost.call("hyphenateStartVoiceRecord");
        // Sleeps 2000 ms and advances the main looper by the same time, so the microphone shadow
        // records about 2000 ms.
        GameHost.call("wait 2000");
        GameHost.call("hyphenateStopVoiceRecord Hero");
        String id = lastMessageId();
        // The sender's own message is forwarded too, with the display name given at stop.
        assertEquals(List.of("onHyphenateStartVoiceRecord 0 ", "onHyphenateStopVoiceRecord 0 ", "onHyphenateMessages " + id + " player1 Hero"),
                GameHost.heard);
        GameHost.heard.clear();
        GameHost.call("hyphenatePlayVoice " + id);
        assertEquals(List.of("onHyphenateStartVoicePlay 0 "), GameHost.heard);
        // 2100 ms covers the 2000 ms recording, so playback completes and reports its stop.
        GameHost.call("wait 2100");
        assertEquals(List.of("onHyphenateStartVoicePlay 0 ", "onHyphenateStopVoicePlay 0 "), GameHost.heard);
    }

    @Test
    public void tooShortARecordingIsNotSent() throws Exception {
        enter("room1");
        GameHost.call("hyphenateStartVoiceRecord");
        // With no wait between start and stop the recording has no length, so the wrapper rejects
        // it and sends nothing.
        GameHost.call("hyphenateStopVoiceRecord Hero");
        assertEquals(List.of("onHyphenateStartVoiceRecord 0 ", "onHyphenateStopVoiceRecord 34215130 Voice Record Too Short!"),
                GameHost.heard);
    }

    @Test
    public void withoutMicrophonePermissionNothingIsSentAndThePermissionIsReported() throws Exception {
        enter("room1");
        // Denied after entering the room, so the microphone shadow's start throws: start reports
        // the failure and stop reports the missing permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        GameHost.call("hyphenateStartVoiceRecord");
        GameHost.call("hyphenateStopVoiceRecord Hero");
        assertEquals(List.of("onHyphenateStartVoiceRecord 34215130 Voice Record Failed!",
                "onHyphenateStopVoiceRecord 34215130 No Record Voice Permission!"), GameHost.heard);
    }

    @Test
    public void anotherPlayersMessageIsDownloadedAndPlays() throws Exception {
        enter("room1");
        // otherPlayerSpeaks sets the "name" attribute to the sender, which is why "player2"
        // appears twice.
        GameHost.call("@player2 voice room1 1");
        String id = lastMessageId();
        assertEquals("onHyphenateMessages " + id + " player2 player2", GameHost.heard.get(0));
        GameHost.call("hyphenatePlayVoice " + id);
        // 1100 ms covers the 1000 ms clip.
        GameHost.call("wait 1100");
        // Index 0 is the messages line, so the two play callbacks sit at indexes 1 and 2.
        assertEquals(List.of("onHyphenateStartVoicePlay 0 ", "onHyphenateStopVoicePlay 0 "), GameHost.heard.subList(1, 3));
    }

    @Test
    public void anUnknownMessageIdIsAPlayingError() throws Exception {
        // An id that matches no received message fails at start with 34255109.
        GameHost.call("hyphenatePlayVoice nosuch");
        assertEquals(List.of("onHyphenateStartVoicePlay 34255109 Unknown Error!"), GameHost.heard);
    }

    @Test
    public void onlyMessagesOfTheCurrentRoomSinceEntryAreForwarded() throws Exception {
        enter("room1");
        GameHost.call("@player2 voice room1 1");
        // A message to room2 while room1 is current is not forwarded.
        GameHost.call("@player2 voice room2 1");
        EMClient player3 = GameHost.player("player3", "room2");
        File voice = File.createTempFile("player3", ".amr");
        AudioDevice.writeVoice(voice, 1000);
        // Created before entering room2; the test relies on the message's time being set here,
        // earlier than the entry time.
        EMMessage early = EMMessage.createVoiceSendMessage(voice.getPath(), 1, "room2");
        Thread.sleep(5);
        enter("room2");
        // Sent after entry, but its time predates entry, so it is filtered out.
        player3.chatManager().sendMessage(early);
        GameHost.call("@player2 voice room1 1");
        // After clearing the room state no room is current, so the room2 message that follows is
        // not forwarded either.
        GameHost.call("hyphenateClearRoomState");
        GameHost.call("@player2 voice room2 1");
        assertTrue(GameHost.heard.toString(), GameHost.heard.isEmpty());
    }
}
