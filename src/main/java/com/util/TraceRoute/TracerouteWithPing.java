/*
 * Runs a traceroute by invoking the system ping once per TTL. Each ExecutePingAsyncTask pings the
 * host with the current ttl, parses the answering hop's IP and time, and reports the hop through
 * CallBack. Its onPostExecute then starts the next task with ttl + 1, or sets ttl to maxTtl once
 * the hop equals the target IP read at ttl 1. The tasks share ttl, ipToPing, elapsedTime,
 * latestTrace, finishedTasks and routes on the outer object. Every ping also starts a
 * TimeOutAsyncTask whose 30-second timer may cancel it, and setCallBack must come before
 * executeTraceroute because each task copies the callback when it is created.
 */
package com.util.TraceRoute;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class TracerouteWithPing {
    private static final String TAG = TracerouteWithPing.class.getSimpleName();
    private static final String PING = "PING";
    private static final String FROM_PING = "From";
    private static final String SMALL_FROM_PING = "from";
    private static final String EXCEED_PING = "exceed";
    private static final String TIME_PING = "time=";
    private static final String UNREACHABLE_PING = "100%";
    private static final String PARENTHESE_OPEN_PING = "(";
    private static final String PARENTHESE_CLOSE_PING = ")";
    /**
     * Delay in milliseconds before a ping's timeout check runs.
     */
    private static final int TIMEOUT = 30000;
    /**
     * Static, so one pending timeout is shared by every instance; each new timer removes the
     * previous one before posting.
     */
    private static Runnable runnableTimeout;

    /**
     * Current hop limit, starting at 1 and advanced by onPostExecute.
     */
    private int ttl;
    /**
     * Target IP parsed from the PING header of the ttl 1 output; a hop equal to it means the
     * target answered.
     */
    public String ipToPing;
    private Handler handlerTimeout;
    /**
     * Count of pings whose onPostExecute or onException has run; the timeout compares it with the
     * ttl it was started for.
     */
    private int finishedTasks;
    public List<TracerouteContainer> routes = new ArrayList<>();
    private CallBack mCallBack;
    private String urlToPing;
    /**
     * Milliseconds from launching ping to the last output line containing "From" or "from"; stays
     * 0 when no such line appears.
     */
    private float elapsedTime;
    /**
     * Hop from the most recent doInBackground, read by onPostExecute to decide whether the target
     * was reached.
     */
    private TracerouteContainer latestTrace;

    public void setCallBack(CallBack callBack) {
        this.mCallBack = callBack;
    }

    /**
     * Resets ttl and the finished count so the trace starts at hop 1; the first task is executed
     * from a new thread, so this method returns at once.
     */
    public void executeTraceroute(String url, final int maxTtl) {
        ttl = 1;
        finishedTasks = 0;
        urlToPing = url;

        new Thread(new Runnable() {
            @Override
            public void run() {
                ExecutePingAsyncTask executePingAsyncTask = new ExecutePingAsyncTask(maxTtl, mCallBack);
                executePingAsyncTask.execute();
            }
        }).start();
    }

    /**
     * onStartIP comes after the ttl 1 ping with the target IP, and onTrace comes for each reported
     * hop. onEnd carries whether the hop at maxTtl is the target, and onError reports a failed
     * ping.
     */
    public interface CallBack {
        void onStartIP(String ip);

        void onTrace(TracerouteContainer container);

        void onError(Exception ex);

        void onEnd(boolean taskComlete);
    }

    /**
     * Each instance pings once and holds its own copy of the callback, which later tasks receive
     * from it.
     */
    private class ExecutePingAsyncTask extends AsyncTask<Void, Void, String> {
        private CallBack mCallBack;
        private int maxTtl;
        /**
         * Set by the timeout; when true, onPostExecute neither schedules another hop nor counts
         * this one.
         */
        private boolean isCancelled;

        public ExecutePingAsyncTask(int maxTtl, CallBack callBack) {
            this.maxTtl = maxTtl;
            this.mCallBack = callBack;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // launchPing blocks until ping exits, and at ttl 1 it also records ipToPing and
                // calls onStartIP.
                String result = this.launchPing(urlToPing);
                String ip = parseIpFromPing(result);

                TracerouteContainer container = null;
                // Total loss without an "exceed" line means no one answered this TTL. The hop is
                // built with false and the wall time, which is 0 unless a "From" or "from" line
                // came.
                if (result.contains(UNREACHABLE_PING) && !result.contains(EXCEED_PING)) {
                    container = new TracerouteContainer("", ip, elapsedTime, false);
                } else {
                    // The final hop uses the round-trip time that ping reports, and earlier hops
                    // use the wall time until the "From" line, as does a final hop whose output
                    // has no "time=".
                    float time = ttl == this.maxTtl && result.contains(TIME_PING) ? Float.parseFloat(parseTimeFromPing(result)) : elapsedTime;
                    container = new TracerouteContainer("", ip, time, true);
                }

                // Reverse lookup of the hop's IP. It blocks, so it stays in doInBackground. A
                // silent hop keeps an empty hostname.
                InetAddress addr = InetAddress.getByName(container.getIp());
                String hostname = ip.isEmpty() ? "" : addr.getHostName();
                String canonicalHostname = addr.getCanonicalHostName();
                container.setHostname(hostname);
                latestTrace = container;
                Log.d(TAG, "hostname : " + hostname);
                Log.d(TAG, "canonicalHostname : " + canonicalHostname);

                Log.d(TAG, container.toString());
                Log.i(TAG, "ip1 is :" + ip + "last ip is :" + ipToPing + "ttl:" + ttl);
                // Hops matching the target and the hop at maxTtl are left to the maxTtl branch
                // below, which also reports onEnd.
                if (!ip.equals(ipToPing) && ttl != this.maxTtl && mCallBack != null) {
                    routes.add(container);
                    mCallBack.onTrace(container);
                }
                if (ttl == this.maxTtl && mCallBack != null) {
                    Log.i(TAG, "is end 1:" + ip + "last ip " + ipToPing);
                    routes.add(container);
                    mCallBack.onTrace(container);
                    // The argument is true only when the hop at maxTtl is the target. Clearing
                    // this task's callback afterwards means any task started from it in
                    // onPostExecute carries none, so no second onEnd is sent.
                    mCallBack.onEnd(ip.equals(ipToPing));
                    mCallBack = null;
                }

                return result;
            } catch (Exception e) {
                if (mCallBack != null) {
                    mCallBack.onError(e);
                }
                e.printStackTrace();
            }

            return "";
        }

        @SuppressLint("NewApi")
        private String launchPing(String url) throws Exception {
            // cmd only feeds the log lines; the process itself is started from the argument array
            // below.
            String cmd = String.format("ping -c 1 -t %d ", ttl);
            Log.d(TAG, "Will launch : " + cmd + url);

            // Save the start time
            long startTime = System.nanoTime();
            elapsedTime = 0f;
            // Started before ping runs, so a timer is posted for this TTL.
            new TimeOutAsyncTask(this, ttl).execute();//每次ping命令都需要开启超时方法
            Log.i(TAG, "exec commod:" + cmd + url);
            String host = url == null ? "" : url.trim();
            // A blank host or one beginning with '-' is rejected so it cannot be read as a ping
            // option; the exception reaches onError.
            if (host.isEmpty() || host.startsWith("-")) {
                throw new IllegalArgumentException("Invalid host: " + url);
            }
            // An argument array runs ping directly with the host as one argument; -c 1 sends a
            // single request and -t sets its TTL.
            Process process = Runtime.getRuntime().exec(new String[]{"ping", "-c", "1", "-t", String.valueOf(ttl), host});

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            Log.i(TAG, "exec commod receive:" + cmd + url);
            String output = "";
            // Reads standard output until ping closes it. Each line with "From" or "from"
            // overwrites elapsedTime, so the last such line counts; a line read 12,500,000 ns
            // after start gives 12.5.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                output += line + "\n";
                if (line.contains(FROM_PING) || line.contains(SMALL_FROM_PING)) {// 如果ping成功 输出包含 From
                    elapsedTime = (System.nanoTime() - startTime) / 1000000f; //获取ping所需时间
                }
            }

            process.destroy();

            // Only standard output is read, so a ping that prints nothing there fails the hop
            // through onError.
            if (output.equals("")) {
                throw new IllegalArgumentException();
            }

            // 如果是第一跳,把ip地址保存起来
            if (ttl == 1) {
                // Taken from the first parentheses of the output, so only the ttl 1 ping fixes the
                // target IP.
                ipToPing = parseIpToPingFromPing(output);
                if (mCallBack != null) {
                    mCallBack.onStartIP(ipToPing);
                }
            }

            return output;
        }

        @Override
        protected void onPostExecute(String result) {
            if (!isCancelled) {
                try {
                    if (!"".equals(result)) {
                        Log.d(TAG, "result is:" + result);
                        // If the target was reached before maxTtl, ttl jumps to maxTtl and one
                        // more ping runs, so the maxTtl branch in doInBackground sends the final
                        // onTrace and onEnd. For example, with maxTtl 30 a target answering at ttl
                        // 8 is pinged again at ttl 30.
                        if (latestTrace != null && (latestTrace.getIp()).equals(ipToPing)) {
                            if (ttl < maxTtl) {//如果当前跳数ttl小于限制最大跳数，手动结束ping
                                ttl = maxTtl;
                                new ExecutePingAsyncTask(maxTtl, mCallBack).execute();
                            } else {
                                if (mCallBack != null) {
                                    Log.i(TAG, "is end 2:" + result);
                                    mCallBack.onEnd(false);
                                    mCallBack = null;
                                }
                            }
                        } else if (ttl < maxTtl) {
                            ttl++;
                            new ExecutePingAsyncTask(maxTtl, mCallBack).execute();
                        }
                    }

                    // Counted after scheduling, so the next task may already be running when this
                    // increments.
                    finishedTasks++;
                } catch (Exception e) {
                    onException(e);
                }
            }

            super.onPostExecute(result);
        }

        /**
         * Errors thrown while scheduling report onError and detach this task's callback.
         */
        private void onException(Exception e) {
            Log.e(TAG, e.toString());

            // Call the exception handler
            if (mCallBack != null) {
                mCallBack.onError(e);
                mCallBack = null;
            }

            finishedTasks++;
        }

        public void setCancelled(boolean isCancelled) {
            this.isCancelled = isCancelled;
        }
    }

    /**
     * doInBackground does nothing, so the task serves only to post the timer from onPostExecute,
     * on the thread that delivers AsyncTask results.
     */
    private class TimeOutAsyncTask extends AsyncTask<Void, Void, Void> {
        private ExecutePingAsyncTask task;
        private int ttlTask;

        public TimeOutAsyncTask(ExecutePingAsyncTask task, int ttlTask) {
            this.task = task;
            this.ttlTask = ttlTask;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The handler is created lazily on that thread and reused for later timers.
            if (null == handlerTimeout) {
                handlerTimeout = new Handler();
            }
            if (runnableTimeout != null) {
                handlerTimeout.removeCallbacks(runnableTimeout);
            }
            runnableTimeout = new Runnable() {
                @Override
                public void run() {
                    if (task != null) {
                        Log.e(TAG, ttlTask + " task.isFinished()" + finishedTasks + " " + (ttlTask == finishedTasks));
                        // The task is cancelled only if finishedTasks equals its ttl when the
                        // timer fires. The cancelled flag is set too, so if its onPostExecute
                        // still runs it schedules nothing.
                        if (ttlTask == finishedTasks) {
                            task.setCancelled(true);
                            task.cancel(true);
                        }
                    }
                }
            };

            handlerTimeout.postDelayed(runnableTimeout, TIMEOUT);//延时
            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }
    }

    /**
     * Returns the hop's IP. After "From" it takes the text in parentheses, and the check for "("
     * spans everything after "From", not just that line. Otherwise it takes the first line cut at
     * ':' or a space. "From ip: icmp_seq=1 Time to live exceeded" gives "ip", and "From gw (ip)
     * icmp_seq=1" also gives "ip".
     */
    private String parseIpFromPing(String input) {
        String result = "";
        if (input.contains(FROM_PING)) {
            // The + 1 skips the space after "From".
            result = input.substring(input.indexOf(FROM_PING) + FROM_PING.length() + 1);
            if (result.contains(PARENTHESE_OPEN_PING)) {
                // For usual IPs, the IP is between parentheses
                // Get the IP by removing extra info
                result = result.substring(result.indexOf(PARENTHESE_OPEN_PING) + 1, result.indexOf(PARENTHESE_CLOSE_PING));
            } else {
                // Otherwise, we remove other unwanted contents
                result = result.substring(0, result.indexOf("\n"));
                result = result.substring(0, result.contains(":") ? result.indexOf(":") : result.indexOf(" "));
            }
        } else if (input.contains(TIME_PING)) {
            // With no "From" line, the first parentheses are those of the "PING host (ip)" header,
            // so an echo reply from the target yields the target IP. With no reply either, no one
            // answered and the result stays "".
            result = (input.substring(input.indexOf(PARENTHESE_OPEN_PING) + 1, input.indexOf(PARENTHESE_CLOSE_PING)));
        }
        return result;
    }

    /**
     * Returns the first parenthesised text of the output, or "" when there is no "PING".
     */
    private String parseIpToPingFromPing(String input) {
        String result = "";
        if (input.contains(PING)) {
            //PING host (ip): 56 data bytes
            result = input.substring(input.indexOf(PARENTHESE_OPEN_PING) + 1, input.indexOf(PARENTHESE_CLOSE_PING));
        }
        return result;
    }

    private String parseTimeFromPing(String input) {
        String result = "";
        if (input.contains(TIME_PING)) {
            // 64 bytes from ip: icmp_seq=0 ttl=249 time=49.686 ms
            result = input.substring(input.indexOf(TIME_PING) + TIME_PING.length());
            // "time=49.686 ms" becomes "49.686", which doInBackground parses as a float.
            result = result.substring(0, result.indexOf(" "));
        }

        return result;
    }
}
