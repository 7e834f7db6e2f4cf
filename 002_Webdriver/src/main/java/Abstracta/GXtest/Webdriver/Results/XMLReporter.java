/*
 * Keeps one test's result as an XML document on disk. Every report call loads the file, or builds
 * a new document with a TestResult root when there is no file yet, then changes the DOM and writes
 * all of it back to the same path. ReportBrowserAndVersion sets or overwrites two children of the
 * root. ReportCommandResult appends one Step under a single Steps element, with one child for each
 * non-static, non-null field of Step, found by reflection. Nothing is kept in memory between
 * calls, and a read or write failure becomes an IllegalStateException that names the path.
 */
package Abstracta.GXtest.Webdriver.Results;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes the browser and the steps of one test into its session file, whose root element is
 * TestResult. The file is rewritten at each call, so an interrupted test keeps the steps reported
 * so far.
 */
public class XMLReporter
{
    private static final String ROOT = "TestResult";
    private static final String STEPS = "Steps";
    private static final String STEP = "Step";

    /**
     * The report file. It is read and overwritten by every report call, and it is the only state
     * shared between calls.
     */
    private final String path;

    public XMLReporter(String path)
    {
        this.path = path;
    }

    public void ReportBrowserAndVersion(String browser, String version)
    {
        Document document = load();
        // getOrAddChild reuses an existing Browser element, so a second call replaces the text
        // instead of adding a second element.
        setChildText(document.getDocumentElement(), "Browser", browser);
        setChildText(document.getDocumentElement(), "BrowserVersion", version);
        save(document);
    }

    public void ReportCommandResult(Step step)
    {
        Document document = load();
        // Steps is created on the first step and reused after that, so all steps sit under one
        // Steps element in the order they were reported.
        Element steps = getOrAddChild(document.getDocumentElement(), STEPS);
        Element stepElement = document.createElement(STEP);
        try
        {
            // Only fields declared by Step itself are read, and each element is named after its
            // field. Renaming a field renames the report element that tests read, such as Result,
            // Info, Screenshot or Obtained. The reflection API does not fix the order of declared
            // fields.
            for (Field field : Step.class.getDeclaredFields())
            {
                Object value = field.get(step);
                // A null field gets no element at all, which is why a step without saved evidence
                // has no Screenshot child.
                if (!Modifier.isStatic(field.getModifiers()) && value != null)
                {
                    Element child = document.createElement(field.getName());
                    child.setTextContent(value.toString());
                    stepElement.appendChild(child);
                }
            }
        }
        catch (IllegalAccessException e)
        {
            // The exception ends the call before save, so the file keeps the steps reported
            // earlier.
            throw new IllegalStateException(e);
        }
        steps.appendChild(stepElement);
        save(document);
    }

    private Document load()
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            File file = new File(path);
            // On the first call for a new path the root exists only in memory. The file appears
            // when save runs.
            if (file.exists())
            {
                return factory.newDocumentBuilder().parse(file);
            }
            Document document = factory.newDocumentBuilder().newDocument();
            document.appendChild(document.createElement(ROOT));
            return document;
        }
        catch (Exception e)
        {
            // A file that cannot be parsed, such as a truncated one, stops the call before save,
            // so the file is not replaced.
            throw new IllegalStateException(String.format("Could not read report file '%s': %s", path, e.getMessage()), e);
        }
    }

    private void save(Document document)
    {
        try
        {
            stripWhitespace(document.getDocumentElement());
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Sets two spaces per nesting level for the indentation requested on the line above.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            // Writing to a File result replaces the whole file with the current document.
            transformer.transform(new DOMSource(document), new StreamResult(new File(path)));
        }
        catch (Exception e)
        {
            throw new IllegalStateException(String.format("Could not write report file '%s': %s", path, e.getMessage()), e);
        }
    }

    // indentation read back from the file would otherwise grow at each rewrite
    private static void stripWhitespace(Node node)
    {
        for (Node child = node.getFirstChild(); child != null; )
        {
            // The next sibling is taken before any removal, because a removed node no longer links
            // to its siblings.
            Node next = child.getNextSibling();
            // A whitespace-only text node is kept when it is its element's only child, so a value
            // made only of spaces survives. The length is read again after each removal: in Steps
            // with newline, Step, newline there are 3 children, the first newline goes, then 2
            // remain and the last newline goes as well.
            if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().trim().isEmpty() && node.getChildNodes().getLength() > 1)
            {
                node.removeChild(child);
            }
            else
            {
                stripWhitespace(child);
            }
            child = next;
        }
    }

    private static Element getOrAddChild(Element parent, String name)
    {
        // Only direct children are searched, and the first element with the name is returned.
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName()))
            {
                return (Element) child;
            }
        }
        Element child = parent.getOwnerDocument().createElement(name);
        parent.appendChild(child);
        return child;
    }

    private static void setChildText(Element parent, String name, String text)
    {
        // Null is stored as empty text, so the element exists after the call whatever the value.
        getOrAddChild(parent, name).setTextContent(text == null ? "" : text);
    }
}
