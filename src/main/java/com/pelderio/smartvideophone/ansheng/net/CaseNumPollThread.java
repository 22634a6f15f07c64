/*
 * Polls an HTTP URL on its own thread about every five seconds while the static running flag is
 * true. Results go to a Handler under message ID 220. A reply starting "1*" is forwarded with
 * argument 3 and polling continues; "2*" (argument 4, with the reply) and "3*" (argument 5) end
 * the loop. Arguments 1 and 2 mark the start and end of the run.
 */
package com.pelderio.smartvideophone.ansheng.net;

import android.os.Handler;

import com.pelderio.smartvideophone05.messaging.MessageSender;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.HttpPoster;

public class CaseNumPollThread extends Thread {
    private MessageSender notifier = null; // 消息通知器
    private String url = ""; // 请求的URL
    /**
     * Static, so every instance shares it. The caller must set it true before start, otherwise run
     * only sends 1 and 2. Clearing it ends the loop at the next check.
     */
    public static boolean running = false; // 运行标志
    private int code = 220; // 消息ID

    public CaseNumPollThread(String url, Handler handler) {
        super();

        this.url = url; // URL
        // 创建消息通知器
        this.notifier = new MessageSender(handler);
    }

    @Override
    public void run() {
        // 发送线程启动消息
        this.notifier.sendArgs(this.code, 1);

        String result = "";
        int nCount = 0; // 等待计数

        while (running) {
            // 显示信息
            AppLogger.getInstance().log("HK_CaseNumThread", " Url:" + url);
            // 发送请求
            result = HttpPoster.getInstance().get(url);

            AppLogger.getInstance().log("HK_CaseNumThread", " Result:" + result);

            if (result.startsWith("1*")) {
                // 发送消息
                this.notifier.sendArgsObject(this.code, 3, result);
            }
            else if (result.startsWith("2*")) {
                // 发送消息
                this.notifier.sendArgsObject(this.code, 4, result);
                break;
            } else if(result.startsWith("3*")) {
                this.notifier.sendArgs(this.code, 5);
                break;
            }

            // 等待5秒
            nCount = 0;
            // Waits 10 × 500 ms = 5 s in short slices, so clearing running cuts the wait short.
            while (running) {
                if (++nCount > 10) {
                    break;
                }

                try {
                    sleep(500); // 等待500毫秒
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // 设置运行状态标志
        running = false;
        // 发送线程完成消息
        this.notifier.sendArgs(this.code, 2);
    }

}
