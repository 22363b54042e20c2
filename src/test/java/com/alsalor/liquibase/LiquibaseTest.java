/*
 * Tests deploy LiquibaseVerticle in a new Vertx instance and, once it is deployed, call
 * Liquibase(vertx).update with a classpath resource and local PostgreSQL credentials, then check
 * the async result.
 */
package com.alsalor.liquibase;

import io.vertx.core.AsyncResult;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import org.junit.Test;

import java.util.concurrent.CompletableFuture;

import static org.junit.Assert.*;

public class LiquibaseTest {

  private AsyncResult<String> update(String file) throws Exception{
    Vertx vertx=Vertx.vertx();
    CompletableFuture<AsyncResult<String>> result=new CompletableFuture<>();
    vertx.deployVerticle(new LiquibaseVerticle(), deployed -> new Liquibase(vertx).update(getClass().getClassLoader(), file, new JsonObject().put("url", "jdbc:postgresql:postgres").put("user", "postgres").put("password", "postgres")).onComplete(result::complete));
    // Blocks the test thread until the onComplete callback supplies the result.
    return result.get();
  }

  @Test
  public void update() throws Exception{
    // Assumes changelog.sql holds exactly one changeset not yet applied to the target database.
    assertEquals("Changesets aplicados: 1", update("changelog.sql").result());
  }

  @Test
  public void errors() throws Exception{
    assertTrue(update("missing.sql").failed());
    // A manifest is not SQL, so the database rejects it with a syntax error.
    assertTrue(update("META-INF/MANIFEST.MF").cause().getMessage().contains("syntax error"));
  }
}
