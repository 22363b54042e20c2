/*
 * Runs a migration by reading a classpath resource into memory and sending it with the database
 * settings over the Vert.x event bus to the "liquibase" address, tagged "update.postgres". The
 * returned future ends with the reply's "response" text, or fails on a missing resource, a read
 * error, a failed request or an "error" reply.
 */
package com.alsalor.liquibase;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Liquibase {

  protected static final Logger logger = LoggerFactory.getLogger(Liquibase.class);
  
  private Vertx vertx;
  
  public Liquibase(Vertx vertx){
    this.vertx=vertx;
  }
  
  /**
   * Returns at once, and the future completes later from the reply callback, unless the lookup or
   * read fails first.
   */
  public Future<String> update( ClassLoader classLoader,  String file, JsonObject db  ){
    Future<String> future=Future.factory.future();
    try{
      URL url=classLoader.getResource(file);
      if(url==null){
        future.handle(Future.failedFuture(new Exception(String.format("No se puede ejecutar el liquibase %s ARCHIVO NO EXISTE", file))));
      }else{
        // The whole resource is read into a byte array and sent in a single message.
        JsonObject json = new JsonObject().put("db", db).put("file", url.openStream().readAllBytes());
        vertx.eventBus().request("liquibase", json, new  DeliveryOptions().addHeader("action", "update.postgres") , (AsyncResult<Message<JsonObject>> reply) -> {
          if (reply.failed()) {
            logger.error("Error ejecutando liquibase", reply.cause());
            future.handle(Future.failedFuture(reply.cause()));
          } else if(reply.result().body().containsKey("error")){
            logger.error("Error ejecutando liquibase:"+reply.result().body().getString("error"));
            future.handle(Future.failedFuture(reply.result().body().getString("error")));
          } else {
            String res=reply.result().body().getString("response");
            logger.info(res);
            future.handle(Future.succeededFuture(res));
          }
        });
      }
    }catch(Exception e){
      future.handle(Future.failedFuture(e));
    }
    
    return future;
  }
  
}
