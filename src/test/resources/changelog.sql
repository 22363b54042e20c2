--liquibase formatted sql
--changeset test:1 runAlways:true
create table if not exists prueba (id int);
