/*
 * Static helpers that write objects as XML with JAXB, read them back, and write a session file.
 * Each write builds a fresh JAXB context for the value's runtime class, with formatted output.
 * JAXB and IO failures are rethrown as IllegalStateException, with the path or class name in the
 * message, so callers need no checked handling.
 */
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public class Utils
{
    /**
     * The capability that Webdriver.addCapability reads as the drivers folder.
     */
    public static final String DRIVERS_FOLDER_KEY = "GXtestWebDriversFolderPath";

    public static String toXml(Object value)
    {
        try
        {
            StringWriter writer = new StringWriter();
            // Uses the runtime class, so value must not be null.
            marshaller(value.getClass()).marshal(value, writer);
            return writer.toString();
        }
        catch (JAXBException e)
        {
            throw new IllegalStateException("Could not serialize " + value.getClass().getName() + ": " + e, e);
        }
    }

    public static void serializeToXMLFile(Object value, String path)
    {
        try
        {
            marshaller(value.getClass()).marshal(value, new File(path));
        }
        catch (JAXBException e)
        {
            throw new IllegalStateException(String.format("Could not write '%s': %s", path, e), e);
        }
    }

    public static Object deserializeFromXMLFile(String path, Class<?> type)
    {
        try
        {
            // Unlike the writers, this does not go through marshaller(). The caller casts the
            // returned Object to type.
            return JAXBContext.newInstance(type).createUnmarshaller().unmarshal(new File(path));
        }
        catch (JAXBException e)
        {
            throw new IllegalStateException(String.format("Could not read '%s': %s", path, e), e);
        }
    }

    /**
     * Writes the session file of the test that is about to run: the test object and the Webdriver
     * library's XMLReporter add to it, and the runner reads it back. The key names the session.
     */
    public static void saveSession(String key, String xml, String path)
    {
        try
        {
            // Files.write creates the file or truncates an existing one, so each test starts from
            // exactly this XML. The key appears only in the error message.
            Files.write(Paths.get(path), xml.getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            throw new IllegalStateException(String.format("Could not save session %s to '%s': %s", key, path, e), e);
        }
    }

    private static Marshaller marshaller(Class<?> type) throws JAXBException
    {
        Marshaller marshaller = JAXBContext.newInstance(type).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        return marshaller;
    }
}
