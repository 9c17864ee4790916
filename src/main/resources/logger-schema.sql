-- LOGGER schema used by ErrorQueueCleanUpLogger (Oracle DDL).
-- Run as, or with the rights of, the LOGGER user; the sequences are named unqualified by the code,
-- so they belong to the schema that the logger connects as.

create table LOGGER.cds_errorq_process_log (
   errorq_process_log_id       number(19)     not null primary key,
   message_type                varchar2(500),
   message_style               varchar2(4000),
   first_process_date          date,
   last_process_date           date,
   success                     char(1),
   num_times_processed         number(10)     default 0 not null,
   eq_process_exception_detail varchar2(4000),
   cds_exception_detail        varchar2(4000),
   decoded                     char(1),
   exception_type              varchar2(200),
   duplicate                   char(1),
   facility_id                 varchar2(100),
   facility_name               varchar2(200),
   domain_name                 varchar2(4000),
   request_id                  varchar2(200),
   sending_app                 varchar2(200),
   message_date_time           varchar2(100),
   queued_for_reprocess        char(1),
   constraint uk_errorq_process_log_msg unique (request_id, sending_app, message_date_time)
);

create table LOGGER.cds_eq_process_run_log (
   eq_process_run_log_id       number(19)     not null primary key,
   config_file                 varchar2(1000),
   start_date                  date,
   finish_date                 date,
   processed_count             number(19)
);

create sequence seq_errorq_process_log_id start with 1 increment by 1;

create sequence seq_eq_process_run_log_id start with 1 increment by 1;
