/*
 * Gives the shortcut menu for an open WeChat chat. isMatch inspects the screen to get the chat
 * partner's name, whether it is a group chat and which input mode is active, and caches all three
 * in fields. isVisible reads that cached state to hide items that do not apply. onMenuSelected
 * copies the state into a new MMChatUITaskV1. Later gestures, key presses and accessibility events
 * go to that task, chiefly to stop its new-message browsing. isMatch must therefore run before
 * isVisible and onMenuSelected on the same screen.
 */
package com.elvator.thirdapp.plugin.wechat;

import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.elvator.thirdapp.plugin.IPlugin;
import com.elvator.thirdapp.plugin.ISupport;
import com.elvator.thirdapp.plugin.bean.AutomationTask;
import com.elvator.thirdapp.plugin.bean.ExeResult;
import com.elvator.thirdapp.plugin.bean.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ChatMenuImplV1 implements IPlugin {
    private final List<MenuItem> menuItems = new ArrayList<>();
    /**
     * Cached by the last isMatch call. isInVoiceMsg changes only when the input-mode button is
     * found, so otherwise it keeps its earlier value.
     */
    private boolean isInVoiceMsg, isGroupChat;
    private MMChatUITaskV1 shortcutTask;
    private String mFriendName;

    public ChatMenuImplV1() {
        ChatFunV1[] chatFuns = ChatFunV1.values();
        for (int i=0;i<chatFuns.length;i++) {
            menuItems.add(new MenuItem(i, chatFuns[i].getDesc()));
        }
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public String getName() {
        return "微信会话快捷菜单";
    }

    @Override
    public boolean isMatch(ISupport iSupport) {
        // 进行聊天的用户名称处理
        AccessibilityNodeInfoCompat chatInfoNode = WechatUtilV1.getChatInfoNode(iSupport);
        boolean isInChatUI = chatInfoNode != null;
        if (isInChatUI) {
            // Cleared first so the name from an earlier chat cannot leak into this one.
            mFriendName = null;
            AccessibilityNodeInfoCompat root = iSupport.getRoot();
            CharSequence charSequence = root.getContentDescription();
            //  [当前所在页面,与XXX的聊天]
            if (charSequence != null && Pattern.matches("^当前所在页面,与(.+)的聊天$", charSequence)) {
                // The prefix "当前所在页面,与" is 8 characters and the suffix "的聊天" is 3. For
                // "当前所在页面,与ABC的聊天", the cut from 8 to length-3 leaves "ABC".
                mFriendName = charSequence.subSequence(8, charSequence.length() - 3).toString();
            }
            if (mFriendName == null) {
                // Fallback: focus the title, which is the second child of the chat-info node's
                // parent, and read the name from whatever holds accessibility focus.
                AccessibilityNodeInfoCompat titleBarNode = null, titleNode = null, focus = null;
                try {
                    titleBarNode = chatInfoNode.getParent();
                    titleNode = titleBarNode.getChild(1);
                    titleNode.performAction(AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS);
                    // Gives the focus change time to land before getFocus is queried.
                    Thread.sleep(200);
                    focus = iSupport.getFocus();
                    mFriendName = focus.getContentDescription().toString();
                    if (mFriendName.endsWith(",")) {
                        mFriendName = mFriendName.substring(0, mFriendName.length() - 1);
                    }
                } catch (Exception e) {
                    iSupport.recycleNodes(root, chatInfoNode);
                    return false;
                } finally {
                    iSupport.recycleNodes(titleBarNode, titleNode, focus);
                }
            }
            if (mFriendName == null) {
                return false;
            }

            // 怎样处理返回两个字
            if (TextUtils.equals(mFriendName, "返回")) {
                String json = "{\"childCount\":0,\"className\":\"android.widget.ImageButton\",\"desc\":\"切换到\",\"index\":-1,\"visibleToUser\":true}";
                AccessibilityNodeInfoCompat switchButton = iSupport.getAccessibilityNodeInfoCompatByCmdNode(json,false);
                if (switchButton == null) {
                    iSupport.recycleNodes(root, chatInfoNode);
                    return false;
                } else {
                    iSupport.recycleNodes(switchButton);
                }
            }
            // 进行聊天的是否为群组
            isGroupChat = mFriendName.matches("(.+)\\(\\d+\\).*");
            if (isGroupChat) {
                mFriendName = mFriendName.replaceAll("(.+)\\(\\d+\\).*", "$1");
            }

            // 目前是否进行语音消息输入
            String json = "{\"childCount\":0,\"className\":\"android.widget.ImageButton\",\"desc\":\"切换到\",\"index\":0,\"msTimeout\":0,\"needTryScroll\":false}";
            AccessibilityNodeInfoCompat node = iSupport.getAccessibilityNodeInfoCompatByCmdNode(json,false);
            if (node != null) {
                // Only this exact button description sets voice mode; any other description clears
                // it.
                isInVoiceMsg = TextUtils.equals("切换到按住说话", node.getContentDescription());
                iSupport.recycleNodes(node);
            }
            iSupport.recycleNodes(root, chatInfoNode);
        }
        return isInChatUI;

    }

    @Override
    public String getPackageName() {
        return "com.tencent.mm";
    }

    @Override
    public int getVesionCode() {
        return 10000;
    }

    @Override
    public String getMenuOrderKey() {
        return "wechat.chat.menu.v1";
    }

    @Override
    public List<MenuItem> getMenuItems() {
        return menuItems;
    }

    @Override
    public boolean isVisible(MenuItem menuItem) {
        ChatFunV1 chatFun = getChatFun(menuItem);
        // Group chats hide transfer and video-call items, and one-to-one chats hide searchAMyMsg.
        // In voice mode toWordsMsg is hidden, otherwise toVoiceMsg. An item is shown only when
        // neither rule hides it.
        return !(isGroupChat ? chatFun == ChatFunV1.toTransferAccount ||
                chatFun == ChatFunV1.initiateVideoCall : chatFun == ChatFunV1.searchAMyMsg) &&
                !(isInVoiceMsg ? chatFun == ChatFunV1.toWordsMsg : chatFun == ChatFunV1.toVoiceMsg);
    }

    @Override
    public void onMenuSelected(ISupport iSupport, MenuItem menuItem) {
        ChatFunV1 chatFun = getChatFun(menuItem);
        // Each selection builds a fresh task from a snapshot of the state cached by isMatch.
        shortcutTask = new MMChatUITaskV1(chatFun, this, mFriendName, isGroupChat, isInVoiceMsg);
        shortcutTask.execute(iSupport);
    }

    @Override
    public boolean isRunning() {
        return shortcutTask != null && shortcutTask.isProccessing();
    }

    @Override
    public boolean onGesture(int gestureID) {
        // Any gesture stops new-message browsing, but only gesture 3 is consumed; others still
        // pass on to the host.
        if (shortcutTask != null && shortcutTask.isNewMsgBrowsing()) {
            shortcutTask.cancelNewMsgBrowsing(true);
            if (gestureID == 3) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Events are forwarded while any task object exists, even after it has finished. The task
        // itself must ignore what it no longer needs.
        if (shortcutTask != null) {
            shortcutTask.onAccessibilityEvent(event);
        }
    }

    @Override
    public ExeResult executeTask(AutomationTask step, String spokenText) {

        return null;
    }

    private ChatFunV1 getChatFun(MenuItem menuItem) {
        int id = menuItem.getId();
        return ChatFunV1.values()[id];
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // While browsing, both the down and up events of Back or App Switch are consumed so the
        // system never sees them. Browsing is cancelled once, on the up event.
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_APP_SWITCH)
                && shortcutTask != null && shortcutTask.isNewMsgBrowsing()) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                shortcutTask.cancelNewMsgBrowsing(true);
            }
            return true;
        }
        return false;
    }
}
