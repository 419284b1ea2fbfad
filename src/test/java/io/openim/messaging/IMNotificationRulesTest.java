package io.openim.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which messages get a native notification, and the text it shows. */
@RunWith(RobolectricTestRunner.class)
public class IMNotificationRulesTest {
  private static final NativeNotificationPolicy POLICY = NativeNotificationPolicy.INSTANCE;
  private static final String SINGLE = "{sendID:'bob',recvID:'alice',sessionType:1,contentType:101";

  @Test
  public void onlyOthersMessagesForThisAccountAreEligible() throws JSONException {
    assertTrue(message(SINGLE + "}"));
    assertTrue(message(SINGLE + ",recvID:''}"));
    assertTrue(message("{sendID:'bob',groupID:'g1',sessionType:3,contentType:102}"));
    assertFalse(message("{sendID:'bob',sessionType:3,contentType:102}"));
    assertFalse(message(SINGLE + ",sendID:'alice'}"));
    assertFalse(message(SINGLE + ",recvID:'carol'}"));
    assertFalse(message(SINGLE + ",sessionType:4}"));
    assertFalse(message(SINGLE + ",contentType:113}"));
    assertFalse(message(SINGLE + ",contentType:1000}"));
    assertFalse(message(SINGLE + ",contentType:110,customElem:{description:'assistantStream'}}"));
    assertFalse(message(SINGLE + ",attachedInfoElem:'{\"notSenderNotificationPush\":true}'}"));
  }

  @Test
  public void conversationMustAcceptAndMatchTheMessage() throws JSONException {
    JSONObject message = json(SINGLE + "}");
    String chat = "{conversationID:'si_alice_bob',conversationType:1,userID:'bob',recvMsgOpt:0";
    assertTrue(POLICY.conversationEligible(message, json(chat + "}"), 0));
    assertFalse(POLICY.conversationEligible(message, json(chat + "}"), 2));
    assertFalse(POLICY.conversationEligible(message, json(chat + ",recvMsgOpt:1}"), 0));
    assertFalse(POLICY.conversationEligible(message, json(chat + ",userID:'dan'}"), 0));
    assertFalse(POLICY.conversationEligible(message, json(chat + ",conversationType:3}"), 0));
    assertFalse(POLICY.conversationEligible(message, json(chat + ",conversationID:''}"), 0));
    assertTrue(POLICY.official(json("{conversationType:1,userID:'99Pay'}")));
    assertTrue(POLICY.official(json("{conversationType:1,ex:'{\"accountType\":\"official\",\"officialRole\":\"pay\"}'}")));
    assertFalse(POLICY.official(json("{conversationType:3,userID:'99Pay'}")));
  }

  @Test
  public void previewFollowsPreferencesAndTheOpenConversation() throws JSONException {
    assertEquals("detail", POLICY.preview(json("{}"), false, "c1", "c1"));
    assertNull(POLICY.preview(json("{}"), true, "c1", "c1"));
    assertEquals("detail", POLICY.preview(json("{}"), true, "c1", "c2"));
    assertNull(POLICY.preview(json("{closedPreview:'hidden'}"), false, "", "c1"));
    assertEquals("detail", POLICY.preview(json("{closedPreview:'hidden'}"), true, "", "c1"));
    assertNull(POLICY.preview(json("{notifyWhenClosed:false}"), false, "", "c1"));
    assertEquals("none", POLICY.preview(json("{openedPreview:'none'}"), true, "", "c1"));
  }

  @Test
  public void identitiesAndIdsAreStable() throws JSONException {
    String deposit = "{sendID:'99Pay',sessionType:1,contentType:101,clientMsgID:'m1',ex:'{\"depositNoticeID\":\" d1 \"}'";
    assertEquals("deposit:d1", POLICY.identity(json(deposit + "}")));
    assertEquals("m1", POLICY.identity(json(deposit + ",sendID:'bob'}")));
    assertEquals("7", POLICY.identity(json("{seq:7}")));
    assertEquals("", POLICY.identity(json("{seq:0}")));
    int id = POLICY.id("alice", "c1");
    assertTrue(id >= 0);
    assertEquals(id, POLICY.id("alice", "c1"));
    assertNotEquals(id, POLICY.id("alice", "c2"));
    assertEquals("hi  there", POLICY.line("\u0001 hi\n there\u007f "));
  }

  @Test
  public void previewTextPerContentType() throws JSONException {
    JSONObject labels = json("{everyone:'All',callDuration:'Call %s',dicePoint:'%s pts',rejected:'Rejected'}");
    assertEquals("hi there", text("{contentType:101,textElem:{content:'hi\\nthere'}}", labels));
    assertEquals("[unsupportedMessage]", text("{contentType:101,textElem:{content:' '}}", labels));
    assertEquals("[voice] 12\u2033", text("{contentType:103,soundElem:{duration:12}}", labels));
    assertEquals("[voice]", text("{contentType:103,soundElem:{duration:0}}", labels));
    assertEquals("[file] a.pdf", text("{contentType:105,fileElem:{fileName:'a.pdf'}}", labels));
    assertEquals("@Ann @Zed @All hi", text("{contentType:106,atTextElem:{text:'@u1 @u12 @atAllTag hi',"
        + "atUsersInfo:[{atUserID:'u1',groupNickname:'Ann'},{atUserID:'u12',groupNickname:'Zed'}]}}", labels));
    String fund = "{contentType:110,customElem:{data:'{\"orderID\":\"o1\",\"biz\":\"%s\",\"currency\":\"%s\",\"amount\":\"%s\",\"status\":\"open\"}'}}";
    assertEquals("[fundTransfer] 5.5 \u5143", text(String.format(fund, "transfer", "BI99", "5.5"), labels));
    assertEquals("[fundTransfer] 1.234 USDT", text(String.format(fund, "transfer", "USDT", "1.234"), labels));
    assertEquals("[unsupportedMessage]", text(String.format(fund, "transfer", "BI99", "1.234"), labels));
    assertEquals("[fundLuckyPacket]", text(String.format(fund, "packet_lucky", "TRX", "1"), labels));
    String call = "{contentType:110,customElem:{data:'{\"customType\":901,\"data\":{\"type\":\"%s\",\"state\":\"%s\",\"duration\":%d}}'}}";
    assertEquals("[callVideo] Call 01:15", text(String.format(call, "video", "hangup", 75), labels));
    assertEquals("[callVoice] Call 01:02:05", text(String.format(call, "audio", "beHangup", 3725), labels));
    assertEquals("[callVoice] Rejected", text(String.format(call, "audio", "reject", 0), labels));
    String dice = "{contentType:110,customElem:{data:'{\"customType\":906,\"data\":{\"version\":1,\"value\":%d}}'}}";
    assertEquals("[diceLabel] 4 pts", text(String.format(dice, 4), labels));
    assertEquals("[diceLabel]", text(String.format(dice, 7), labels));
  }

  private static boolean message(String message) throws JSONException {
    return POLICY.messageEligible(json(message), "alice");
  }

  private static String text(String message, JSONObject labels) throws JSONException {
    return NativeMessagePreview.INSTANCE.text(json(message), labels);
  }

  private static JSONObject json(String text) throws JSONException {
    return new JSONObject(text);
  }
}
