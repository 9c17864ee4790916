/*
 * Drives the error-queue logger and the message pre-processor end to end against an in-memory
 * database. openDatabase builds a JdbcTemplate over the LOGGER tables, textMessage wraps file text
 * as a JMS message, and processMessage walks one message through the logger calls in a fixed
 * order. main puts all messages under one run id between logProcessStart and logProcessFinish,
 * prints each pre-processed message, then dumps both log tables. The logger must get its
 * JdbcTemplate before any log call.
 */
package gov.va.med.cds.tools.cleanup.errorq;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.parser.PipeParser;

/**
 * Example caller: does the part of the error-queue clean-up process that hands this library its
 * JMS messages, HAPI messages and JdbcTemplate. HSQLDB in Oracle mode stands in for Oracle.
 * 
 * Usage: mvn -B -q test-compile exec:java -Dexec.args="msg1.hl7 msg2.hl7"
 */
public class ErrorQueueCleanUpExample {

   /**
    * Opens an in-memory HSQLDB in Oracle mode and runs the shipped LOGGER schema on it.
    */
   public static JdbcTemplate openDatabase(String aName) {
      // sql.syntax_ora lets the Oracle-style schema script run, and sql.concat_nulls=false makes
      // concatenating a null yield the other operand. Each distinct aName opens a separate
      // in-memory database, which is why the tests pass a random UUID.
      DriverManagerDataSource dataSource = new DriverManagerDataSource(
            "jdbc:hsqldb:mem:" + aName + ";sql.syntax_ora=true;sql.concat_nulls=false", "SA", "");
      JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
      // In Oracle the LOGGER user owns the schema; HSQLDB needs it created.
      jdbcTemplate.execute("create schema LOGGER authorization DBA");
      new ResourceDatabasePopulator(new ClassPathResource("logger-schema.sql")).execute(dataSource);
      return jdbcTemplate;
   }

   /**
    * Wraps HL7 text in a JMS TextMessage, as it comes off the error queue.
    */
   public static TextMessage textMessage(String aText) throws JMSException {
      ActiveMQTextMessage message = new ActiveMQTextMessage();
      message.setText(aText);
      return message;
   }

   /**
    * Handles one message taken off the error queue and returns its pre-processed text.
    */
   public static String processMessage(ErrorQueueCleanUpLogger aLogger, TextMessage aMessage)
         throws JMSException {
      // logStart comes first so that a row exists for the later calls to update.
      aLogger.logStart(aMessage);
      String hl7 = aMessage.getText();
      try {
         // The array is indexed by HL7 field number. For the test message, msh[10] is the control
         // id CTRL1, msh[3] the sending application LA7LAB, msh[7] the timestamp and msh[4] the
         // facility 500.
         String[] msh = MessagePreProcessor.getParsedMSHSegment(hl7);
         aLogger.logParseInfo(msh[10], msh[3], msh[7]);
         aLogger.logFacilityId(msh[4]);
         // The MSH values above are logged from the text as received. Only the repaired text
         // reaches PipeParser.
         hl7 = MessagePreProcessor.preProcessHL7Message(hl7);
         aLogger.logMessageType(new PipeParser().parse(hl7));
         aLogger.logDecoded();
         aLogger.logComplete();
      } catch (HL7Exception e) {
         aLogger.logError(e);
      }
      return hl7;
   }

   public static void main(String[] anArgs) throws Exception {
      JdbcTemplate jdbcTemplate = openDatabase("errorq");
      ErrorQueueCleanUpLogger eqLogger = new ErrorQueueCleanUpLogger();
      eqLogger.setHdrJdbcTemplate(jdbcTemplate);

      // runId ties the finish call to this run's row.
      long runId = eqLogger.logProcessStart("example run");
      long count = 0;
      for (String fileName : anArgs) {
         String fixed = processMessage(eqLogger, textMessage(
               new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8)));
         System.out.println("--- " + fileName + " after pre-processing:");
         // Segments end in carriage returns, so turning them into newlines prints one segment per
         // line.
         System.out.println(fixed.replace('\r', '\n'));
         count++;
      }
      // count includes messages whose parsing failed, since every file reaches count++.
      eqLogger.logProcessFinish(runId, count);

      System.out.println("--- LOGGER.cds_errorq_process_log:");
      for (Map<String, Object> row : jdbcTemplate.queryForList(
            "select * from LOGGER.cds_errorq_process_log order by errorq_process_log_id")) {
         System.out.println(row);
      }
      System.out.println("--- LOGGER.cds_eq_process_run_log:");
      for (Map<String, Object> row : jdbcTemplate.queryForList(
            "select * from LOGGER.cds_eq_process_run_log")) {
         System.out.println(row);
      }
   }
}
