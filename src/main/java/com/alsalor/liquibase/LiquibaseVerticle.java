/*
 * Applies an SQL changelog to a database on request over the event bus, using Liquibase. Each
 * message on the "liquibase" address carries connection settings under "db" and the changelog
 * bytes under "file". The bytes are written to a fresh temporary changelog.sql and run on a worker
 * thread. The reply holds the applied-changeset count under "response" or the failure message
 * under "error".
 */
package com.alsalor.liquibase;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.json.JsonObject;
import liquibase.database.DatabaseFactory;
import liquibase.resource.DirectoryResourceAccessor;

import java.nio.file.Files;

public class LiquibaseVerticle extends AbstractVerticle {

  @Override
  public void start(){
    // executeBlocking keeps the file writes and JDBC work off the event loop thread.
    vertx.eventBus().<JsonObject>consumer("liquibase", message -> vertx.executeBlocking(promise -> {
      JsonObject db=message.body().getJsonObject("db");
      try{
        var file=Files.write(Files.createTempDirectory("liquibase").resolve("changelog.sql"), message.body().getBinary("file"));
        try(liquibase.Liquibase liquibase=new liquibase.Liquibase("changelog.sql", new DirectoryResourceAccessor(file.getParent()), DatabaseFactory.getInstance().openDatabase(db.getString("url"), db.getString("user"), db.getString("password"), null, null))){
          // Counted before update, since afterwards nothing is unrun; for example, one pending
          // changeset yields "Changesets aplicados: 1".
          int count=liquibase.listUnrunChangeSets(null).size();
          liquibase.update();
          promise.complete("Changesets aplicados: "+count);
        }
      }catch(Exception e){
        promise.fail(e);
      }
    }, res -> message.reply(res.succeeded() ? new JsonObject().put("response", res.result()) : new JsonObject().put("error", res.cause().getMessage()))));
  }
}
