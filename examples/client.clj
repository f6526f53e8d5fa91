;; Makes the client with Clojure's proxy, sends one event for each command-line argument and prints
;; what a query returns.
(ns riemann.client
  (:import [com.aphyr.riemann.client AbstractRiemannClient]))

(def client
  (proxy [AbstractRiemannClient] []
    (connect []
      (println "connecting")
      (proxy-super connect))))

(.connect client)
(println (.getName (class client)))
(doseq [service *command-line-args*]
  (-> (.event client) (.service service) (.state "ok") (.send)))
(doseq [e (.query client "true")]
  (println (.service e) (.state e)))
