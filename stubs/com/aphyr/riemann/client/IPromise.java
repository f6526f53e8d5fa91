// Stand-in for the client library's promise, which is not fetched: deref waits for the result.
package com.aphyr.riemann.client;

import clojure.lang.IDeref;

public interface IPromise extends IDeref {
}
