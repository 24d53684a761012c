package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem.SeverityLevel;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Represents a list of ValidationProblems.
 */
public class ValidationProblemList implements Iterable<ValidationProblem>, Collection<ValidationProblem> {
    /**
     * Kept sorted by PROBLEM_COMPARATOR after every add or addAll, so iteration, the getters and
     * the string forms all follow that order.
     */
    private final ArrayList<ValidationProblem> contents;
    private static final Comparator<ValidationProblem> PROBLEM_COMPARATOR = new ProblemComparator();

    /**
     * Public constructor. Creates an empty list.
     *
     */
    public ValidationProblemList() {
        this(null);
    }

    /**
     * Used by the subclass ValidationResult.
     *
     * @param problemList
     *            The problems list (can be null to create an empty list).
     */
    ValidationProblemList(ValidationProblemList problemList) {
        if (problemList == null) {
            contents = new ArrayList<ValidationProblem>();
        } else {
            // Copies the source's elements in their current order without sorting again; later
            // changes to either list do not affect the other.
            contents = new ArrayList<ValidationProblem>(problemList);
        }
    }

    /**
     * Return true if this list contains at least one ValidationProblem that
     * has a severity level of Error.
     */
    public boolean hasErrors() {
        return getErrorCount() > 0;
    }

    /**
     * Return true if this list contains at least one ValidationProblem that
     * has a severity level of Warning.
     */
    public boolean hasWarnings() {
        return getWarningCount() > 0;
    }

    /**
     * Return the number of ValidationProblems in this list that have a
     * severity level of Error.
     */
    public int getErrorCount() {
        int count = 0;
        for (ValidationProblem problem : contents) {
            // Each problem's severity level must be non-null, or this call throws.
            if (problem.getSeverityLevel().equals(SeverityLevel.Error)) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Return the number of ValidationProblems in this list that have a
     * severity level of Warning.
     */
    public int getWarningCount() {
        int count = 0;
        for (ValidationProblem problem : contents) {
            if (problem.getSeverityLevel().equals(SeverityLevel.Warning)) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Return all the ValidationProblems in this list that have a severity
     * level of Error.
     */
    public List<ValidationProblem> getErrors() {
        // A new list on each call, so changing it leaves this list untouched.
        List<ValidationProblem> errors = new ArrayList<ValidationProblem>();
        for (ValidationProblem problem : contents) {
            if (problem.getSeverityLevel().equals(SeverityLevel.Error)) {
                errors.add(problem);
            }
        }
        return errors;
    }

    /**
     * Return the specified ValidationProblems in this list that have a severity
     * level of Error. The index is 0-based and only takes into account Errors.
     * For example, if this list consists of a Warning, an Error, and an Error,
     * then getError(0) would return the second problem because it is the first
     * Error.
     */
    public ValidationProblem getError(int n) {
        // Counts only the Error problems passed so far. A negative n never matches, so it ends in
        // the exception below.
        int i = 0;
        for (ValidationProblem problem : contents) {
            if (problem.getSeverityLevel().equals(SeverityLevel.Error)) {
                if (i == n) {
                    return problem;
                }
                ++i;
            }
        }
        // Reached when n is negative or at least getErrorCount().
        throw new IndexOutOfBoundsException(MessageFormat.format(SchemaMessageBundle.VALIDATION_PROBLEM_LIST_INVALID_ERROR_INDEX, n));
    }

    /**
     * Return all the ValidationProblems in this list that have a severity
     * level of Warning.
     */
    public List<ValidationProblem> getWarnings() {
        List<ValidationProblem> warnings = new ArrayList<ValidationProblem>();
        for (ValidationProblem problem : contents) {
            if (problem.getSeverityLevel().equals(SeverityLevel.Warning)) {
                warnings.add(problem);
            }
        }
        return warnings;
    }

    /**
     * Return the specified ValidationProblems in this list that have a severity
     * level of Warning. The index is 0-based and only takes into account Warnings.
     * For example, if this list consists of an Error, a Warning, and a Warning,
     * then getWarning(0) would return the second problem because it is the first
     * Warning.
     */
    public ValidationProblem getWarning(int n) {
        // Counts only the Warning problems passed so far. A negative n never matches, so it ends
        // in the exception below.
        int i = 0;
        for (ValidationProblem problem : contents) {
            if (problem.getSeverityLevel().equals(SeverityLevel.Warning)) {
                if (i == n) {
                    return problem;
                }
                ++i;
            }
        }
        // Reached when n is negative or at least getWarningCount().
        throw new IndexOutOfBoundsException(MessageFormat.format(SchemaMessageBundle.VALIDATION_PROBLEM_LIST_INVALID_WARNING_INDEX, n));
    }

    /**
     * Return a list that contains the toString() of each problem in this list.
     */
    public List<String> getFormattedProblems() {
        List<String> formattedProblems = new ArrayList<String>();
        for (ValidationProblem problem : contents) {
            formattedProblems.add(problem.toString());
        }
        return formattedProblems;
    }

    /**
     * Return a list that contains the toString() of each problem in this list
     * that has a severity level of Error.
     */
    public List<String> getFormattedErrors() {
        List<String> formattedErrors = new ArrayList<String>();
        for (ValidationProblem problem : contents) {
            if (problem.getSeverityLevel().equals(SeverityLevel.Error)) {
                formattedErrors.add(problem.toString());
            }
        }
        return formattedErrors;
    }

    /**
     * Return a list that contains the toString() of each problem in this list
     * that has a severity level of Warning.
     */
    public List<String> getFormattedWarnings() {
        List<String> formattedWarnings = new ArrayList<String>();
        for (ValidationProblem problem : contents) {
            if (problem.getSeverityLevel().equals(SeverityLevel.Warning)) {
                formattedWarnings.add(problem.toString());
            }
        }
        return formattedWarnings;
    }

    /**
     * Return a comma delimited string that contains the toString() of each
     * problem in this list.
     */
    public String getProblemsAsString() {
        StringBuilder sb = new StringBuilder();
        // Puts the separator before every entry except the first. An empty list gives "", and one
        // problem gives just its toString().
        boolean first = true;
        for (ValidationProblem problem : contents) {
            if (first) {
                first = false;
            } else {
                sb.append(", ");
            }
            sb.append(problem);
        }
        return sb.toString();
    }

    /**
     * Return a comma delimited string that contains the toString() of each
     * problem in this list that has a severity level of Error.
     */
    public String getErrorsAsString() {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (ValidationProblem problem : contents) {
            if (problem.getSeverityLevel().equals(SeverityLevel.Error)) {
                if (first) {
                    first = false;
                } else {
                    sb.append(", ");
                }
                sb.append(problem);
            }
        }
        return sb.toString();
    }

    /**
     * Return a comma delimited string that contains the toString() of each
     * problem in this list that has a severity level of Warning.
     */
    public String getWarningsAsString() {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (ValidationProblem problem : contents) {
            if (problem.getSeverityLevel().equals(SeverityLevel.Warning)) {
                if (first) {
                    first = false;
                } else {
                    sb.append(", ");
                }
                sb.append(problem);
            }
        }
        return sb.toString();
    }

    /**
     * Return a ConfigValidationException that contains this ValidationProblemList.
     * @throws IllegalArgumentException
     *             If this list is empty.
     */
    public ConfigValidationException toException() {
        // An exception must describe at least one problem, so an empty list is rejected instead of
        // producing a bare header.
        if (size() == 0) {
            throw new IllegalArgumentException(SchemaMessageBundle.VALIDATION_PROBLEM_LIST_EMPTY);
        }
        // The header is formatted with the problem count and followed directly by the
        // comma-separated problems. For example, two problems give the header for 2, then "p1,
        // p2".
        return new ConfigValidationException(MessageFormat.format(SchemaMessageBundle.VALIDATION_PROBLEM_LIST_HEADER, size()) + getProblemsAsString());
    }

    /**
     * Return the toString of the underlying problems list.
     */
    @Override
    public String toString() {
        return contents.toString();
    }

    /**
     * Return an iterator over the underlying problems list.
     */
    @Override
    public Iterator<ValidationProblem> iterator() {
        return contents.iterator();
    }

    /**
     * Add a problem to this list and keep the list sorted.
     */
    @Override
    public boolean add(ValidationProblem toAdd) {
        // Nulls are rejected here because the comparator dereferences every element during the
        // sort.
        BasicUtils.assertNotNull("toAdd", toAdd);
        boolean result = contents.add(toAdd);
        // Sort each time we add to the list.
        Collections.sort(contents, PROBLEM_COMPARATOR);
        return result;
    }

    /**
     * Add the given problems to this list and keep the list sorted.
     * A null collection is ignored.
     */
    @Override
    public boolean addAll(Collection<? extends ValidationProblem> c) {
        if (c != null) {
            // The result follows ArrayList.addAll, which is true whenever c is non-empty.
            boolean result = contents.addAll(c);
            // Sort each time we add to the list.
            Collections.sort(contents, PROBLEM_COMPARATOR);
            return result;
        }
        return false;
    }

    /**
     * Return the number of ValidationProblems in this list.
     */
    @Override
    public int size() {
        return contents.size();
    }

    /**
     * Return true if this list contains all the elements in the specified collection.
     */
    @Override
    public boolean containsAll(Collection<?> c) {
        BasicUtils.assertNotNull("c", c);
        return contents.containsAll(c);
    }

    /**
     * Return true if this list contains the specified ValidationProblem.
     * @throws IllegalArgumentException
     *             If the specified object is null.
     */
    @Override
    public boolean contains(Object o) {
        BasicUtils.assertNotNull("o", o);
        return contents.contains(o);
    }

    /**
     * Return true if this list is empty.
     */
    @Override
    public boolean isEmpty() {
        return contents.isEmpty();
    }

    /**
     * Return an array containing this lists ValidationProblems.
     */
    @Override
    public Object[] toArray() {
        return contents.toArray();
    }

    /**
     * Return an array containing this lists ValidationProblems.
     * @throws IllegalArgumentException
     *             If the specified object is null.
     */
    @Override
    public <T> T[] toArray(T[] a) {
        BasicUtils.assertNotNull("a", a);
        return contents.toArray(a);
    }

    /**
     * Returns true if the specified object equals this list.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ValidationProblemList)) {
            return false;
        }
        // Compares only the problem lists, in sorted order. A ValidationResult inherits this, so
        // two results with the same problems are equal even when their documents differ.
        return contents.equals(((ValidationProblemList)o).contents);
    }

    /**
     * Returns the hash code of this list.
     */
    @Override
    public int hashCode() {
        // Matches equals by hashing only the contents.
        return contents.hashCode();
    }

    /**
     * Not supported.
     */
    @Override
    public void clear() throws UnsupportedOperationException {
        // Removal is unsupported, so the list only grows after it is built.
        throw new UnsupportedOperationException(SchemaMessageBundle.VALIDATION_PROBLEM_LIST_OPERATION_NOT_SUPPORTED);
    }

    /**
     * Not supported.
     */
    @Override
    public boolean remove(Object o) throws UnsupportedOperationException {
        throw new UnsupportedOperationException(SchemaMessageBundle.VALIDATION_PROBLEM_LIST_OPERATION_NOT_SUPPORTED);
    }

    /**
     * Not supported.
     */
    @Override
    public boolean removeAll(Collection<?> c) throws UnsupportedOperationException {
        throw new UnsupportedOperationException(SchemaMessageBundle.VALIDATION_PROBLEM_LIST_OPERATION_NOT_SUPPORTED);
    }

    /**
     * Not supported.
     */
    @Override
    public boolean retainAll(Collection<?> c) throws UnsupportedOperationException {
        throw new UnsupportedOperationException(SchemaMessageBundle.VALIDATION_PROBLEM_LIST_OPERATION_NOT_SUPPORTED);
    }

    /**
     * Orders problems by location, then line number, then descending severity.
     */
    static class ProblemComparator implements Comparator<ValidationProblem> {
        @Override
        public int compare(ValidationProblem problem1, ValidationProblem problem2) {
            // Location is the primary key, ordered by the natural ordering of its type.
            int n = problem1.getOrigin().getLocation().compareTo(problem2.getOrigin().getLocation());
            if (n != 0) {
                return n;
            }
            // Within one location, lower line numbers come first.
            n = problem1.getOrigin().getLineNumber() - problem2.getOrigin().getLineNumber();
            if (n != 0) {
                return n;
            }
            // The negation reverses the declared order of SeverityLevel. When location and line
            // match, the constant declared later sorts first.
            n = -1 * (problem1.getSeverityLevel().compareTo(problem2.getSeverityLevel()));
            return n;
        }
    }

    /**
     * Represents a ConfigValidationException.
     */
    public class ConfigValidationException extends ValidationException {
        /**
         * Fixed serial version, so serialized forms stay compatible while the class shape is
         * unchanged.
         */
        private static final long serialVersionUID = 5766626128488445138L;

        /**
         * Construct the exception.
         *
         * @param message
         *            The exception message.
         */
        public ConfigValidationException(String message) {
            super(message);
        }

        /**
         * Return the problems of this exception.
         */
        public ValidationProblemList getProblems() {
            // Inner class: the exception keeps its creating list and returns that same object, so
            // problems added after the exception is built are visible through it.
            return ValidationProblemList.this;
        }
    }
}
