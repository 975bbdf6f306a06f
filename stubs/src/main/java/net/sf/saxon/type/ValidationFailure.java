// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.type;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.lib.Invalidity;
import net.sf.saxon.om.AbsolutePath;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.value.AtomicValue;

public class ValidationFailure implements Invalidity, ConversionResult {

    private String message;
    private StructuredQName errorCode;
    private String systemId;
    private int lineNumber = -1;
    private int columnNumber = -1;
    private AbsolutePath path;
    private AbsolutePath contextPath;
    private SchemaType schemaType;
    private int schemaPart = -1;
    private String constraintName;
    private String clause;
    private List<NodeInfo> offendingNodes;
    private boolean hasBeenReported;

    public ValidationFailure(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode == null ? null : new StructuredQName("err", "http://www.w3.org/2005/xqt-errors", errorCode);
    }

    public void setErrorCodeQName(StructuredQName errorCode) {
        this.errorCode = errorCode;
    }

    public StructuredQName getErrorCodeQName() {
        return errorCode;
    }

    public String getErrorCode() {
        return errorCode == null ? null : errorCode.getLocalPart();
    }

    public void setConstraintReference(int schemaPart, String constraintName, String clause) {
        this.schemaPart = schemaPart;
        this.constraintName = constraintName;
        this.clause = clause;
    }

    public int getSchemaPart() {
        return schemaPart;
    }

    public String getConstraintName() {
        return constraintName;
    }

    public String getConstraintReference() {
        return constraintName == null ? null : constraintName + '.' + clause;
    }

    public void setSchemaType(SchemaType type) {
        this.schemaType = type;
    }

    public SchemaType getSchemaType() {
        return schemaType;
    }

    public void setLocator(Location locator) {
        setSourceLocator(locator);
    }

    public void setSourceLocator(Location locator) {
        if (locator != null) {
            systemId = locator.getSystemId();
            lineNumber = locator.getLineNumber();
            columnNumber = locator.getColumnNumber();
        }
    }

    public String getSystemId() {
        return systemId;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }

    public void setPath(AbsolutePath path) {
        this.path = path;
    }

    public AbsolutePath getPath() {
        return path;
    }

    public void setContextPath(AbsolutePath contextPath) {
        this.contextPath = contextPath;
    }

    public AbsolutePath getContextPath() {
        return contextPath;
    }

    public void addOffendingNode(NodeInfo node) {
        if (offendingNodes == null) {
            offendingNodes = new ArrayList<>();
        }
        offendingNodes.add(node);
    }

    public List<NodeInfo> getOffendingNodes() {
        return offendingNodes == null ? new ArrayList<>() : offendingNodes;
    }

    public boolean hasBeenReported() {
        return hasBeenReported;
    }

    public void setHasBeenReported(boolean reported) {
        this.hasBeenReported = reported;
    }

    public ValidationException makeException() {
        return new ValidationException(this);
    }

    public AtomicValue asAtomic() throws ValidationException {
        throw makeException();
    }

    @Override
    public String toString() {
        return "ValidationFailure: " + message;
    }
}
