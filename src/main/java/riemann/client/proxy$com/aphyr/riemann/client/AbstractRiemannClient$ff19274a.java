/*
 * Subclasses AbstractRiemannClient so that Clojure functions can replace any of its overridable
 * methods while the program runs. Every override reads the map in clojureFnMap, keyed by the plain
 * method name as a String. When an IFn is found, it is invoked with this instance first and then
 * the method's own arguments, and its result is cast back to the Java return type. The map is
 * installed with __initClojureFnMappings and later merged into with __updateClojureFnMappings.
 * Init must come first, because update dereferences the current map.
 */
package riemann.client.proxy$com.aphyr.riemann.client;

import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;
import clojure.lang.Numbers;
import clojure.lang.RT;

import com.aphyr.riemann.Proto;
import com.aphyr.riemann.client.AbstractRiemannClient;
import com.aphyr.riemann.client.EventDSL;
import com.aphyr.riemann.client.IPromise;
import com.aphyr.riemann.client.RiemannScheduler;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

// Clojure proxy: each method calls the fn mapped under its name, or the superclass method when none is mapped.
public class AbstractRiemannClient$ff19274a extends AbstractRiemannClient implements IProxy {

    @Override
    public RiemannScheduler scheduler(){
        // RT.get returns null both when no map has been installed yet and when the name has no
        // entry, so a fresh instance behaves exactly like the superclass until mappings are set.
        Object mapped = RT.get(this.clojureFnMap, "scheduler");
        if (mapped != null)
            return (RiemannScheduler) ((IFn) mapped).invoke(this);
        else
            return super.scheduler();
    }

    @Override
    public Object clone(){
        // The fn's result is returned as-is with no cast, since clone is declared to return
        // Object.
        Object mapped = RT.get(this.clojureFnMap, "clone");
        if (mapped != null)
            return ((IFn) mapped).invoke(this);
        else
            return super.clone();
    }

    @Override
    public void connect(){
        Object mapped = RT.get(this.clojureFnMap, "connect");
        // For void methods the fn's return value is ignored; only its side effects and any
        // exception it throws matter.
        if (mapped != null) {
            ((IFn) mapped).invoke(this);
        } else {
            super.connect();
        }
    }

    @Override
    public void reconnect(){
        Object mapped = RT.get(this.clojureFnMap, "reconnect");
        if (mapped != null) {
            ((IFn) mapped).invoke(this);
        } else {
            super.reconnect();
        }
    }

    @Override
    public void disconnect(){
        Object mapped = RT.get(this.clojureFnMap, "disconnect");
        if (mapped != null) {
            ((IFn) mapped).invoke(this);
        } else {
            super.disconnect();
        }
    }

    @Override
    public Proto.Msg sendMaybeRecvMessage(Proto.Msg msg){
        // The cast fails with ClassCastException if the fn returns something other than a
        // Proto.Msg, while a null result passes through to the caller.
        Object mapped = RT.get(this.clojureFnMap, "sendMaybeRecvMessage");
        if (mapped != null)
            return (Proto.Msg) ((IFn) mapped).invoke(this, msg);
        else
            return super.sendMaybeRecvMessage(msg);
    }

    @Override
    public Proto.Msg sendRecvMessage(Proto.Msg msg){
        Object mapped = RT.get(this.clojureFnMap, "sendRecvMessage");
        if (mapped != null)
            return (Proto.Msg) ((IFn) mapped).invoke(this, msg);
        else
            return super.sendRecvMessage(msg);
    }

    /**
     * Both sendEvents overloads share one key, so the mapped fn receives either a List or a
     * Proto.Event array and must handle both.
     */
    @Override
    public void sendEvents(List events){
        Object mapped = RT.get(this.clojureFnMap, "sendEvents");
        if (mapped != null) {
            ((IFn) mapped).invoke(this, events);
        } else {
            super.sendEvents(events);
        }
    }

    @Override
    public void sendEvents(Proto.Event[] events){
        // The array is handed over as the array object itself, not converted to a Clojure
        // sequence, so the fn sees a Java array here.
        Object mapped = RT.get(this.clojureFnMap, "sendEvents");
        if (mapped != null) {
            ((IFn) mapped).invoke(this, events);
        } else {
            super.sendEvents(events);
        }
    }

    /**
     * Shares its key with the array overload below, so the fn must accept a List or a Proto.Event
     * array.
     */
    @Override
    public Boolean sendEventsWithAck(List events){
        Object mapped = RT.get(this.clojureFnMap, "sendEventsWithAck");
        if (mapped != null)
            return (Boolean) ((IFn) mapped).invoke(this, events);
        else
            return super.sendEventsWithAck(events);
    }

    @Override
    public Boolean sendEventsWithAck(Proto.Event[] events){
        Object mapped = RT.get(this.clojureFnMap, "sendEventsWithAck");
        if (mapped != null)
            return (Boolean) ((IFn) mapped).invoke(this, events);
        else
            return super.sendEventsWithAck(events);
    }

    @Override
    public IPromise aSendRecvMessage(Proto.Msg msg){
        // The async variants must return an IPromise from the fn; the caller gets whatever promise
        // the fn builds, with no wrapping.
        Object mapped = RT.get(this.clojureFnMap, "aSendRecvMessage");
        if (mapped != null)
            return (IPromise) ((IFn) mapped).invoke(this, msg);
        else
            return super.aSendRecvMessage(msg);
    }

    @Override
    public IPromise aSendMaybeRecvMessage(Proto.Msg msg){
        Object mapped = RT.get(this.clojureFnMap, "aSendMaybeRecvMessage");
        if (mapped != null)
            return (IPromise) ((IFn) mapped).invoke(this, msg);
        else
            return super.aSendMaybeRecvMessage(msg);
    }

    /**
     * Shares its key with the array overload below, so the fn must accept a List or a Proto.Event
     * array.
     */
    @Override
    public IPromise aSendEventsWithAck(List events){
        Object mapped = RT.get(this.clojureFnMap, "aSendEventsWithAck");
        if (mapped != null)
            return (IPromise) ((IFn) mapped).invoke(this, events);
        else
            return super.aSendEventsWithAck(events);
    }

    @Override
    public IPromise aSendEventsWithAck(Proto.Event[] events){
        Object mapped = RT.get(this.clojureFnMap, "aSendEventsWithAck");
        if (mapped != null)
            return (IPromise) ((IFn) mapped).invoke(this, events);
        else
            return super.aSendEventsWithAck(events);
    }

    @Override
    public void flush(){
        Object mapped = RT.get(this.clojureFnMap, "flush");
        if (mapped != null) {
            ((IFn) mapped).invoke(this);
        } else {
            super.flush();
        }
    }

    @Override
    public List query(String query){
        // The query string is passed through unchanged, and the fn's result must be a
        // java.util.List or null.
        Object mapped = RT.get(this.clojureFnMap, "query");
        if (mapped != null)
            return (List) ((IFn) mapped).invoke(this, query);
        else
            return super.query(query);
    }

    @Override
    public void sendException(String error, Throwable exception){
        // The fn receives three arguments (this, error, exception), so it must accept that arity.
        Object mapped = RT.get(this.clojureFnMap, "sendException");
        if (mapped != null) {
            ((IFn) mapped).invoke(this, error, exception);
        } else {
            super.sendException(error, exception);
        }
    }

    @Override
    public ScheduledFuture every(long interval, RiemannScheduler.Task fn){
        // IFn.invoke takes Objects, so the primitive long is boxed via Numbers.num first. For
        // example, every(1000, task) calls the fn with (this, 1000, task).
        Object mapped = RT.get(this.clojureFnMap, "every");
        if (mapped != null)
            return (ScheduledFuture) ((IFn) mapped).invoke(this, Numbers.num(interval), fn);
        else
            return super.every(interval, fn);
    }

    @Override
    public EventDSL event(){
        Object mapped = RT.get(this.clojureFnMap, "event");
        if (mapped != null)
            return (EventDSL) ((IFn) mapped).invoke(this);
        else
            return super.event();
    }

    @Override
    public boolean equals(Object obj){
        Object mapped = RT.get(this.clojureFnMap, "equals");
        // The result is unboxed, so the fn must return a Boolean; returning null throws
        // NullPointerException, and returning any other type throws ClassCastException.
        if (mapped != null)
            return ((Boolean) ((IFn) mapped).invoke(this, obj)).booleanValue();
        else
            return super.equals(obj);
    }

    @Override
    public int hashCode(){
        Object mapped = RT.get(this.clojureFnMap, "hashCode");
        // Any Number is accepted and narrowed with intValue. For example, a Long 4294967297
        // becomes 1, because only the low 32 bits are kept.
        if (mapped != null)
            return ((Number) ((IFn) mapped).invoke(this)).intValue();
        else
            return super.hashCode();
    }

    @Override
    public String toString(){
        Object mapped = RT.get(this.clojureFnMap, "toString");
        if (mapped != null)
            return (String) ((IFn) mapped).invoke(this);
        else
            return super.toString();
    }

    @Override
    public boolean isConnected(){
        Object mapped = RT.get(this.clojureFnMap, "isConnected");
        // As with equals, the fn must return a non-null Boolean or the unboxing throws.
        if (mapped != null)
            return ((Boolean) ((IFn) mapped).invoke(this)).booleanValue();
        else
            return super.isConnected();
    }

    @Override
    public ScheduledFuture every(long initialDelay, long interval, Runnable fn){
        // All eight every overloads look up the single key "every", so one fn serves them all,
        // with 3, 4 or 5 arguments including this. Four overloads pass three values after this:
        // (long, long, Runnable), (long, long, Task), (long, TimeUnit, Runnable) and (long,
        // TimeUnit, Task). The fn has to tell these apart by the types of the second and third
        // values.
        Object mapped = RT.get(this.clojureFnMap, "every");
        if (mapped != null)
            return (ScheduledFuture) ((IFn) mapped).invoke(this, Numbers.num(initialDelay), Numbers.num(interval), fn);
        else
            return super.every(initialDelay, interval, fn);
    }

    @Override
    public ScheduledFuture every(long initialDelay, long interval, RiemannScheduler.Task fn){
        Object mapped = RT.get(this.clojureFnMap, "every");
        if (mapped != null)
            return (ScheduledFuture) ((IFn) mapped).invoke(this, Numbers.num(initialDelay), Numbers.num(interval), fn);
        else
            return super.every(initialDelay, interval, fn);
    }

    @Override
    public ScheduledFuture every(long initialDelay, long interval, TimeUnit unit, Runnable fn){
        Object mapped = RT.get(this.clojureFnMap, "every");
        // The TimeUnit is passed unconverted, so the fn gets the enum constant and must apply it
        // itself.
        if (mapped != null)
            return (ScheduledFuture) ((IFn) mapped).invoke(this, Numbers.num(initialDelay), Numbers.num(interval), unit, fn);
        else
            return super.every(initialDelay, interval, unit, fn);
    }

    @Override
    public ScheduledFuture every(long initialDelay, long interval, TimeUnit unit, RiemannScheduler.Task fn){
        Object mapped = RT.get(this.clojureFnMap, "every");
        if (mapped != null)
            return (ScheduledFuture) ((IFn) mapped).invoke(this, Numbers.num(initialDelay), Numbers.num(interval), unit, fn);
        else
            return super.every(initialDelay, interval, unit, fn);
    }

    @Override
    public ScheduledFuture every(long interval, Runnable fn){
        Object mapped = RT.get(this.clojureFnMap, "every");
        if (mapped != null)
            return (ScheduledFuture) ((IFn) mapped).invoke(this, Numbers.num(interval), fn);
        else
            return super.every(interval, fn);
    }

    @Override
    public ScheduledFuture every(long interval, TimeUnit unit, Runnable fn){
        Object mapped = RT.get(this.clojureFnMap, "every");
        if (mapped != null)
            return (ScheduledFuture) ((IFn) mapped).invoke(this, Numbers.num(interval), unit, fn);
        else
            return super.every(interval, unit, fn);
    }

    @Override
    public ScheduledFuture every(long interval, TimeUnit unit, RiemannScheduler.Task fn){
        Object mapped = RT.get(this.clojureFnMap, "every");
        if (mapped != null)
            return (ScheduledFuture) ((IFn) mapped).invoke(this, Numbers.num(interval), unit, fn);
        else
            return super.every(interval, unit, fn);
    }

    /**
     * Being volatile, a map assigned by one thread is seen by lookups on other threads. The field
     * stays null until __initClojureFnMappings runs.
     */
    private volatile IPersistentMap clojureFnMap;
    
    /**
     * Replaces the whole mapping at once; any earlier entries not present in m are dropped.
     */
    public void __initClojureFnMappings(IPersistentMap m){
        this.clojureFnMap = m;
    }

    public void __updateClojureFnMappings(IPersistentMap m){
        // cons with a map argument adds each entry of m to the current map, and entries in m win
        // on equal keys. For example, {"flush" f} merged with {"flush" g, "query" q} yields flush
        // mapped to g and query mapped to q. The result is a new persistent map that is then
        // stored in the field.
        this.clojureFnMap = (IPersistentMap) this.clojureFnMap.cons(m);
    }

    public IPersistentMap __getClojureFnMappings(){
        // Returns the current map. Because it is a persistent map, holders of the returned value
        // cannot change the mappings used by this instance.
        return this.clojureFnMap;
    }
}
