/*
 * Evaluates Clojure forms that build proxies of AbstractRiemannClient and compares each result
 * with expected data read by RT.readString. Every form runs behind the NS header, so it lives in
 * namespace riemann.client with its imports and helpers. Each test makes a fresh proxy, whose
 * in-process client keeps the events sent and returns all of them to any query.
 */
package riemann.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import clojure.java.api.Clojure;
import clojure.lang.IFn;
import clojure.lang.RT;

import com.aphyr.riemann.client.AbstractRiemannClient;

import java.util.List;

import org.junit.Test;

import riemann.client.proxy$com.aphyr.riemann.client.AbstractRiemannClient$ff19274a;

// Each job through the client as Clojure's proxy makes it in namespace riemann.client.
public class ClientProxyTest {
    /**
     * Re-evaluated before every form; e builds an ok event with no description, and services maps
     * events to their service names.
     */
    private static final String NS = "(ns riemann.client (:import [com.aphyr.riemann Proto$Event Proto$Msg]"
            + " [com.aphyr.riemann.client AbstractRiemannClient RiemannScheduler$Task]"
            + " [java.util.concurrent CountDownLatch TimeUnit]))"
            + " (defn e [service] (Proto$Event. service \"ok\" nil))"
            + " (defn services [events] (map #(.service %) events))";

    /**
     * load-string returns the value of the last form read, which is the test's own code because
     * the header comes first.
     */
    private static Object eval(String code) {
        return Clojure.var("clojure.core", "load-string").invoke(NS + code);
    }

    /**
     * Clojure collections compare their items in order, so an expected vector also matches a
     * returned list or lazy seq.
     */
    private static void check(String expected, String code) {
        assertEquals(RT.readString(expected), eval(code));
    }

    @Test
    public void proxyMakesThisClassAndDrivesItsMappings() {
        // update-proxy replaces the toString fn after construction, so str gives b; the mapped
        // connect reaches the base through proxy-super, so isConnected is true.
        List result = (List) eval("(let [c (proxy [AbstractRiemannClient] []"
                + " (connect [] (proxy-super connect)) (toString [] \"a\"))]"
                + " (.connect c) (update-proxy c {\"toString\" (fn [this] \"b\")})"
                + " [c (sort (keys (proxy-mappings c))) (.isConnected c) (str c)])");
        // The proxy's class must be exactly the imported one, not just some subclass of
        // AbstractRiemannClient.
        assertSame(AbstractRiemannClient$ff19274a.class, result.get(0).getClass());
        // Sorted because proxy-mappings gives its keys in no set order.
        assertEquals(RT.readString("[(\"connect\" \"toString\") true \"b\"]"), result.subList(1, 4));
    }

    @Test
    public void mappedFnGetsTheProxyAndArgumentsAndOverloadsShareIt() {
        // Every mapped fn gets the proxy as this, so query returns c itself; one sendEvents fn
        // takes both overloads, a vector giving :list and an array falling through to :array, and
        // the variadic every fn takes both the two- and four-argument overloads.
        check("[true \"q\" [:list :array (:long :runnable) (:long :long :unit :task)]]",
                "(let [calls (atom [])"
                + " kind #(condp instance? % Long :long TimeUnit :unit java.util.List :list"
                + "        Runnable :runnable RiemannScheduler$Task :task :array)"
                + " c (proxy [AbstractRiemannClient] []"
                + "     (query [q] [this q])"
                + "     (sendEvents [es] (swap! calls conj (kind es)))"
                + "     (every [& args] (swap! calls conj (map kind args)) nil))"
                + " [self q] (.query c \"q\")]"
                + " (.sendEvents c []) (.sendEvents c (into-array Proto$Event []))"
                + " (.every c 1 (reify Runnable (run [_])))"
                + " (.every c 1 2 TimeUnit/SECONDS (reify RiemannScheduler$Task (run [_ _])))"
                + " [(identical? self c) q @calls])");
    }

    @Test
    public void connection() {
        // Starts false; reconnect runs disconnect then connect, and flush leaves the flag alone.
        check("[false true false true]", "(let [c (proxy [AbstractRiemannClient] [])]"
                + " [(.isConnected c) (do (.connect c) (.isConnected c))"
                + "  (do (.disconnect c) (.isConnected c)) (do (.reconnect c) (.flush c) (.isConnected c))])");
    }

    @Test
    public void sendEventsBothFormsAndWithAck() {
        // sendEvents goes through sendMaybeRecvMessage, whose nil answer is ignored, and
        // sendEventsWithAck goes through sendRecvMessage and returns its ok; vector and array
        // forms reach the same fns.
        check("[true true [[:maybe (\"a\")] [:maybe (\"b\")] [:recv (\"c\")] [:recv (\"d\")]]]",
                "(let [sent (atom [])"
                + " c (proxy [AbstractRiemannClient] []"
                + "     (sendMaybeRecvMessage [m] (swap! sent conj [:maybe (services (.events m))]) nil)"
                + "     (sendRecvMessage [m] (swap! sent conj [:recv (services (.events m))]) (Proto$Msg. true nil nil)))]"
                + " (.sendEvents c [(e \"a\")]) (.sendEvents c (into-array [(e \"b\")]))"
                + " [(.sendEventsWithAck c [(e \"c\")]) (.sendEventsWithAck c (into-array [(e \"d\")])) @sent])");
    }

    @Test
    public void sendRecvAndMaybeRecvMessage() {
        // The query Msg gets event a back whatever its query text, since any non-null query
        // returns every kept event.
        check("[true true (\"a\")]", "(let [c (proxy [AbstractRiemannClient] [])"
                + " sent (.sendMaybeRecvMessage c (Proto$Msg. nil nil [(e \"a\")]))"
                + " answer (.sendRecvMessage c (Proto$Msg. nil \"true\" nil))]"
                + " [(.ok sent) (.ok answer) (services (.events answer))])");
    }

    @Test
    public void queryReturnsTheEventsSent() {
        // Event b comes back too, although the query names only a.
        check("(\"a\" \"b\")", "(let [c (proxy [AbstractRiemannClient] [])]"
                + " (.sendEvents c [(e \"a\") (e \"b\")]) (services (.query c \"service = \\\"a\\\"\")))");
    }

    @Test
    public void asyncCallsReadWithDeref() {
        // Each deref waits, so the three sends finish in vector order and the query sees a three
        // times.
        check("[true true true (\"a\" \"a\" \"a\")]", "(let [c (proxy [AbstractRiemannClient] []) es [(e \"a\")]]"
                + " [@(.aSendEventsWithAck c es) @(.aSendEventsWithAck c (into-array es))"
                + "  (.ok @(.aSendMaybeRecvMessage c (Proto$Msg. nil nil es)))"
                + "  (services (.events @(.aSendRecvMessage c (Proto$Msg. nil \"true\" nil))))])");
    }

    @Test
    public void sendException() {
        // A null throwable gives a null description, not the string null.
        check("([\"boom\" \"error\" \"java.lang.RuntimeException: bad\"] [nil \"error\" nil])",
                "(let [c (proxy [AbstractRiemannClient] [])]"
                + " (.sendException c \"boom\" (RuntimeException. \"bad\")) (.sendException c nil nil)"
                + " (map (juxt #(.service %) #(.state %) #(.description %)) (.query c \"true\")))");
    }

    @Test
    public void schedulerRunsRunnablesAndTasksMoreThanOnce() {
        // Two countdowns each at a 10 ms rate prove repeated runs; a Task must receive the client
        // itself, and finally cancels both futures so nothing keeps running after the test.
        check("[true true true]", "(let [c (proxy [AbstractRiemannClient] [])"
                + " runs (CountDownLatch. 2) tasks (CountDownLatch. 2)"
                + " r (.every c 0 10 TimeUnit/MILLISECONDS (reify Runnable (run [_] (.countDown runs))))"
                + " t (.every c 0 10 TimeUnit/MILLISECONDS"
                + "     (reify RiemannScheduler$Task (run [_ client] (when (identical? client c) (.countDown tasks)))))]"
                + " (try [(identical? (.scheduler c) (.scheduler c))"
                + "       (.await runs 5 TimeUnit/SECONDS) (.await tasks 5 TimeUnit/SECONDS)]"
                + "   (finally (.cancel r false) (.cancel t false))))");
    }

    @Test
    public void eventBuiltWithTheDslIsSent() {
        // send goes through sendEvents, so the built event reaches the list that query reads.
        check("([\"api\" \"ok\" \"up\"])", "(let [c (proxy [AbstractRiemannClient] [])]"
                + " (-> (.event c) (.service \"api\") (.state \"ok\") (.description \"up\") (.send))"
                + " (map (juxt #(.service %) #(.state %) #(.description %)) (.query c \"true\")))");
    }

    @Test
    public void equalsHashCodeToStringAndClone() {
        // clone is shallow, so d shares c's fn map and keeps its toString, but equals stays
        // identity, so c and d differ.
        check("[true false true \"client\" true]", "(let [c (proxy [AbstractRiemannClient] [] (toString [] \"client\"))"
                + " d (.clone c)]"
                + " [(.equals c c) (.equals c d) (= (.hashCode c) (System/identityHashCode c)) (str d)"
                + "  (= (class c) (class d))])");
    }

    @Test
    public void errorPathsThatTheCommentsState() {
        // Each fn returns a value the Java signature can't take: nil unboxed to boolean throws
        // NullPointerException, a string cast to RiemannScheduler throws ClassCastException, and
        // the long 4294967297 narrowed to int keeps its low 32 bits, 1.
        AbstractRiemannClient c = (AbstractRiemannClient) eval("(proxy [AbstractRiemannClient] []"
                + " (isConnected [] nil) (equals [o] nil) (scheduler [] \"no scheduler\") (hashCode [] 4294967297))");
        assertThrows(NullPointerException.class, c::isConnected);
        assertThrows(NullPointerException.class, () -> c.equals(c));
        assertThrows(ClassCastException.class, c::scheduler);
        assertEquals(1, c.hashCode());

        // Without init-proxy the fn map is null: methods fall through to the base class, but
        // update-proxy throws on it.
        AbstractRiemannClient bare = (AbstractRiemannClient) eval("(construct-proxy (get-proxy-class AbstractRiemannClient))");
        assertFalse(bare.isConnected());
        IFn updateProxy = Clojure.var("clojure.core", "update-proxy");
        assertThrows(NullPointerException.class, () -> updateProxy.invoke(bare, RT.map()));
    }
}
