/*
 * Runs validation and JUnit test generation for the Java source files chosen in a file tree, all
 * as tasks on one shared thread pool. For each file, a parser task feeds a validator task, and the
 * validator's result then goes two ways. Its class is loaded reflectively so its FuncTests and
 * parameter data can be stored, and during generation it is also handed to a test writer. Guava
 * event-bus subscribers check the root directory, test directory and file selection, and a button
 * event dispatches validate, generate or cancel. The executor field is the shared state, and
 * cancel swaps it for a new pool.
 */
package gui.swing.generation;

import antlr.service.AntlrParserService;
import antlr.service.AntlrValidatorService;

import com.google.common.base.Throwables;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import format.ClassNameFormat;

import gui.event.ButtonControlEvent;
import gui.event.RootDirectoryChangeEvent;
import gui.event.TestDirectoryChangeEvent;
import gui.event.WindowClosingEvent;
import gui.fx.generation.MainController;
import gui.model.UserInformation;
import gui.swing.selection.SPESTCheckboxFileTree;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;

import javafx.scene.control.ProgressBar;
import javafx.scene.text.Text;

import manager.DataManagerFactory;
import manager.FileType;
import manager.JCSManager;

import message.Message;
import message.ParserInformation;

import org.clapper.util.io.FileUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import support.FileUtility;

import symbol.table.generator.Function;
import symbol.table.generator.JavaSymbolTable;
import symbol.table.generator.SymbolTable;

import testing.generation.FuncTest;
import testing.generation.Parameter;
import testing.generation.TestInformation;
import testing.generation.adapater.JavaTestWriterService;
import testing.generation.reflection.ReflexiveSupportServices;

import type.TypeUtility;

/**
 * Instantiates all components to validate and test generate from class files
 * 
 *
 */
public class TestGeneratorHandler {

  private static final String INVALID_ROOT_DIRECTORY = "The root directory must be a valid file path.";
  private static final String INVALID_TEST_OUTPUT_DIRECTORY = "The test output directory must be a valid file path.";
  private static final String NO_ROOT_DIRECTORY = "The root directory is a required field.";
  private static final String NO_TEST_DIRECTORY = "The test output directory  is a required field.";
  private static final String NO_FILES_SELECTED = "At least one file must be selected to validate or generate test files.";
  private static final String NO_CLASS_FILES = "No .class files were detected. Please verify that the project is compiled and that the root directory is correct.";

  private static Logger logger = LoggerFactory.getLogger(TestGeneratorHandler.class);

  private TestGeneratorFrame testGeneratorFrame;
  /**
   * Fixed pool with one thread per available processor; CANCEL replaces this field, so lambdas
   * that read it afterwards submit to the new pool.
   */
  private ListeningExecutorService listeningExecutorService = createExecutorService();

  private EventBus eventBus = DataManagerFactory.getEventBus();

  private MainController mainController;

  public TestGeneratorHandler() {
    testGeneratorFrame = new TestGeneratorFrame();
    // Closing the Swing frame is announced on the shared event bus as a WindowClosingEvent
    // carrying the frame.
    testGeneratorFrame.addWindowListener(new WindowAdapter() {

      @Override
      public void windowClosing(WindowEvent e) {
        super.windowClosing(e);
        eventBus.post(new WindowClosingEvent<>(testGeneratorFrame));
      }
    });
    // Registration lets the @Subscribe methods below receive events posted on the bus shared
    // through DataManagerFactory.
    eventBus.register(this);
  }

  private static ListeningExecutorService createExecutorService() {
    return MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors()));
  }

  public void setController(MainController mainController) {
    this.mainController = mainController;
    this.testGeneratorFrame.setController(this.mainController);
    logger.debug("Should be disabled buttons");
  }

  public void setProgressBar(ProgressBar progress, Text progressText) {
    testGeneratorFrame.setProgressBar(progress, progressText);
  }

  public void showFrame() {
    this.testGeneratorFrame.setVisible(true);
  }

  /**
   * Validates a collection of java source files
   * 
   * @param sources
   * @param rootDirectory
   * @param contract
   */
  public void validate(Collection<File> sources, final File rootDirectory, boolean contract) {
    // The whole batch runs as one pool task, so this method returns before any file is validated.
    Runnable runnable = () -> {
      testGeneratorFrame.resetProgressBar();

      // With null sources only a warning is logged; the bar has been reset but gets no maximum.
      if (sources == null) {
        logger.warn("Unable to validate due to null parameters");
      } else if (rootDirectory == null || !rootDirectory.exists()) {
        testGeneratorFrame.fireInvalidRootDirectory(INVALID_ROOT_DIRECTORY);
      } else {

        // Null entries count toward this maximum but are filtered out below, so they never advance
        // the bar.
        testGeneratorFrame.setProgressBarMaxValue(sources.size());

        sources.parallelStream().filter(file -> file != null).forEach(file -> {
          logger.debug("Validating: " + file);

          ListenableFuture<Message<TestInformation>> listenableFuture = validate(rootDirectory, file, contract);

          Futures.addCallback(listenableFuture, new FutureCallback<Message<TestInformation>>() {

            @Override
            public void onSuccess(Message<TestInformation> result) {

              logger.debug("Successful validation: " + result.getParsedFile());
              // Only results carrying problems are shown; the bar advances for every finished file
              // either way.
              if (result.containsProblems()) {
                testGeneratorFrame.fireAppendMessage(result.toString());
              }

              testGeneratorFrame.incrementProgress();
            }

            @Override
            public void onFailure(Throwable t) {
              logger.warn("Unable to finish validating: ", t);

              testGeneratorFrame.incrementProgress();
              testGeneratorFrame.fireAppendMessage("Unable to finish validating: " + file + "</br>");
            }
          });

        });
      }
    };

    listeningExecutorService.submit(runnable);
  }

  /**
   * Validates a single java source files
   * 
   * @param rootDirectory
   * @param file
   * @param contract
   */
  public ListenableFuture<Message<TestInformation>> validate(File rootDirectory, final File file, boolean contract) {
    // first step it to populate the parser information
    ListenableFuture<Message<ParserInformation>> parsingFuture = listeningExecutorService.submit(new AntlrParserService(file));

    // Each file gets its own fresh symbol table, which is passed to its validator.
    SymbolTable symbolTable = new JavaSymbolTable();

    ReflexiveSupportServices reflexiveSupport = DataManagerFactory.getServiceManager().getReflexiveSupportService();

    // Once parsing finishes, the validator is submitted to the same pool; Futures.transform
    // flattens the nested future, so the result completes when validation does, and a parsing
    // failure propagates to it.
    AsyncFunction<Message<ParserInformation>, Message<TestInformation>> testInformationTransformation = (Message<ParserInformation> input) -> {
      return listeningExecutorService.submit(new AntlrValidatorService(rootDirectory, file, symbolTable, input));
    };

    ListenableFuture<Message<TestInformation>> testInformationFuture = Futures.transform(parsingFuture, testInformationTransformation);

    // This callback only stores data as a side effect; the returned future does not wait for the
    // storage it triggers.
    Futures.addCallback(testInformationFuture, new FutureCallback<Message<TestInformation>>() {

      @Override
      public void onSuccess(final Message<TestInformation> result) {
        try {
          // getCanonicalPath can throw IOException, which is caught below and only logged, so
          // nothing is stored for that file.
          String canonicalPath = result.getData().getParsedFile().getCanonicalPath();

          ListenableFuture<Class<?>> clazzFuture = reflexiveSupport.getClassLoaderClass(canonicalPath, result.getData().getImports());

          Futures.addCallback(clazzFuture, new FutureCallback<Class<?>>() {

            @Override
            public void onSuccess(Class<?> clazz) {
              // The FuncTest collection and each FuncTest's parameters are stored by separate pool
              // tasks with no ordering between them.
              listeningExecutorService.submit(storeFuncTests(clazz, result.getData().getFuncTests()));

              Collection<FuncTest> funcTests = result.getData().getFuncTests();

              funcTests.parallelStream()
                  .forEach(funcTest -> listeningExecutorService.submit(storeParameters(clazz, funcTest)));
            }

            @Override
            public void onFailure(Throwable t) {
              logger.warn("Failed to store conditions");
            }
          });

        } catch (IOException e) {

          logger.warn("Unable to retrieve the filepath for: " + result.getData().getParsedFile());
        }

      }

      @Override
      public void onFailure(Throwable t) {
        logger.warn("Unable to persist preconditions\n", t);
      }
    });

    return testInformationFuture;
  }

  /**
   * Attempts to generate Junit tests from constraint information persisted and
   * written out to the testOutputDirectory
   * 
   * @param rootDirectory
   *          the file where the java source code
   * @param files
   *          selected for test generation
   * @param testOutputDirectory
   *          directory where the test files will be written to
   * @param contract
   *          whether the generator should generate contract or only data driven
   *          tests
   */
  public void generateJavaTests(File rootDirectory, final Collection<File> files, final File testOutputDirectory,
      boolean contract) {
    // Like validate, the batch runs on the pool and the call returns at once.
    listeningExecutorService.submit(() -> {
      testGeneratorFrame.resetProgressBar();
      // Each file advances the bar twice on success (before and after its result is handled) but
      // only once on failure; for example, three files give a maximum of 6, and if one fails the
      // bar stops at 5.
      testGeneratorFrame.setProgressBarMaxValue(files.size() * 2);

      if (rootDirectory == null) {
        logger.warn("Unable to validate due to null parameters");
      } else {

        // Reuses the single-file validate, so generation also triggers its storage side effects.
        files.parallelStream().filter(file -> file != null).forEach(file -> {
          ListenableFuture<Message<TestInformation>> listenableFuture = validate(rootDirectory, file, contract);

          Futures.addCallback(listenableFuture, new FutureCallback<Message<TestInformation>>() {

            @Override
            public void onSuccess(Message<TestInformation> result) {
              testGeneratorFrame.incrementProgress();

              // Files with validation problems are reported and skipped; no test is written for
              // them.
              if (result.containsProblems()) {
                testGeneratorFrame.fireAppendMessage(result.toString());
                logger.warn("Failed to generate test for: " + result.getParsedFile());
              } else {

                TestInformation testInformation = result.getData();
                String sourceFilePath = FileUtility.getRelativePath(testInformation.getParsedFile());
                // The writer receives "." as the root path together with the source path made
                // relative by FileUtility.
                String rootDirectoryPath = ".";
                Collection funcTests = testInformation.getFuncTests();
                Collection imports = testInformation.getImports();
                String testDirectoryPath = testOutputDirectory.getPath();

                // The writer task is submitted and not awaited, so the following increment can run
                // before the test file is written.
                listeningExecutorService
                    .submit(new JavaTestWriterService(sourceFilePath, testDirectoryPath, rootDirectoryPath, imports, funcTests));
              }

              testGeneratorFrame.incrementProgress();
            }

            @Override
            public void onFailure(Throwable t) {
              logger.error("Failed to validate: " + Throwables.getStackTraceAsString(t));
              testGeneratorFrame.incrementProgress();
            }
          });
        });
      }

    });
  }

  /**
   * Builds a task that puts the class's FuncTests into the JAVA FuncTest manager, keyed by the
   * loaded Class.
   */
  private Runnable storeFuncTests(Class<?> clazz, Collection<FuncTest> funcTests) {

    return () -> {
      @SuppressWarnings("unchecked")
      JCSManager<Class<?>, Collection<FuncTest>> funcTestManager = DataManagerFactory.getFuncTestManager(FileType.JAVA);

      funcTestManager.put(clazz, funcTests);
    };
  }

  /**
   * Builds a task that matches a FuncTest to a reflected method and updates that method's Function
   * entry with the FuncTest's parameters and return type. The parameter classes come from the
   * FuncTest's parameters and are used with its name for the lookup. The Function is found in the
   * class's function table under the method's mangled name. If the method is not found or the
   * table has no entry for it, nothing is changed.
   */
  public Runnable storeParameters(Class<?> clazz, FuncTest funcTest) {
    return () -> {
      final List<Parameter> parameters = funcTest.getParameters();

      final List<Class<?>> parameterClasses = TypeUtility.getParameterClasses(parameters);

      ReflexiveSupportServices reflexiveSupport = DataManagerFactory.getServiceManager().getReflexiveSupportService();
      String identifier = funcTest.getFunctionName();

      ListenableFuture<Map<String, Function>> futureFunctionTable = reflexiveSupport.getFunctionTable(clazz);

      Futures.addCallback(futureFunctionTable, new FutureCallback<Map<String, Function>>() {

        @Override
        public void onSuccess(Map<String, Function> functionTable) {
          Optional<Method> methodOptional = reflexiveSupport.getMethod(clazz, identifier, parameterClasses);

          if (methodOptional.isPresent()) {
            String mangledName = ClassNameFormat.getMangledName(methodOptional.get());

            Function function = functionTable.get(mangledName);

            if (function != null) {
              function.setParameters(parameters);
              function.setType(funcTest.getReturnType());
            }
          }
        }

        @Override
        public void onFailure(Throwable t) {
          logger.warn("Unable to retrieve function table", t);
        }
      });
    };
  }

  @Subscribe
  public boolean rootDirectoryChange(RootDirectoryChangeEvent rootDirectoryChangeEvent) {
    boolean isValid = false;
    if (rootDirectoryChangeEvent.getChangedInformation().getPath().isEmpty()) {

      testGeneratorFrame.fireNoRootDirectory(NO_ROOT_DIRECTORY);
    } else if (!rootDirectoryChangeEvent.getChangedInformation().exists()) {
      testGeneratorFrame.fireInvalidRootDirectory(INVALID_ROOT_DIRECTORY);
    } else {
      if (!isCompiled(rootDirectoryChangeEvent.getChangedInformation())) {
        testGeneratorFrame.fireInvalidRootDirectory(NO_CLASS_FILES);
      } else {
        isValid = true;
      }
    }

    return isValid;
  }

  @Subscribe
  public boolean testDirectoryChange(TestDirectoryChangeEvent testDirectoryChangeEvent) {
    boolean isValid = false;
    File file = testDirectoryChangeEvent.getChangedInformation();

    // An empty path is accepted here; generation rejects it separately in isGenerationReady before
    // this check runs.
    if (file.getPath().isEmpty() || file.exists()) {
      isValid = true;
    } else {
      testGeneratorFrame.fireInvalidTestDirectory(INVALID_TEST_OUTPUT_DIRECTORY);
    }

    return isValid;
  }

  @Subscribe
  public boolean fileSelectionChanged(SPESTCheckboxFileTree tree) {
    boolean isValid = false;
    Collection<File> selectedFiles = tree.getSelectedFiles();
    // Both a null and an empty selection are reported as no files selected.
    if (selectedFiles == null || selectedFiles.isEmpty()) {
      testGeneratorFrame.fireNoFilesSelected(NO_FILES_SELECTED);
    } else {
      isValid = true;
    }

    return isValid;
  }

  @Subscribe
  public void fireUserAction(ButtonControlEvent buttonControl) {
    UserInformation userInformation = buttonControl.getUserInformation();
    SPESTCheckboxFileTree tree = testGeneratorFrame.getFileTree();
    // Paths come straight from user input; an empty string gives a File with an empty path, which
    // the readiness checks catch.
    File rootDirectory = new File(userInformation.getRootDirectoryPath());
    File testOutputDirectory = new File(userInformation.getTestDirectoryPath());
    boolean contract = userInformation.isContract();

    switch (buttonControl.getButtonControl()) {
    // shutdownNow interrupts running tasks and drops queued ones, so a new pool is created to keep
    // later actions working.
    case CANCEL:
      listeningExecutorService.shutdownNow();
      listeningExecutorService = createExecutorService();
      break;
    case VALIDATE:
      if (isValidationReady(tree, rootDirectory)) {
        Collection<File> selectedFiles = tree.getSelectedFiles();
        validate(selectedFiles, rootDirectory, contract);
      } else {
        logger.warn("Failed to start validation: bad user data");
      }

      break;
    case GENERATE:
      if (isGenerationReady(tree, rootDirectory, testOutputDirectory)) {
        Collection<File> selectedFiles = tree.getSelectedFiles();
        generateJavaTests(rootDirectory, selectedFiles, testOutputDirectory, contract);
      } else {
        logger.warn("Failed to start validation: bad user data");
      }
      break;
    }

  }

  private boolean isValidationReady(SPESTCheckboxFileTree tree, File rootDirectory) {
    // Short-circuiting means the root directory is checked only when files are selected, so at
    // most one error message appears.
    return fileSelectionChanged(tree) && rootDirectoryChange(new RootDirectoryChangeEvent(rootDirectory));
  }

  private boolean isGenerationReady(SPESTCheckboxFileTree tree, File rootDirectory, File testOutputDirectory) {
    // Order: empty test directory first, then file selection and root directory, then existence of
    // the test directory.
    if (testOutputDirectory.getPath().isEmpty()) {
      testGeneratorFrame.fireNoTestDirectory(NO_TEST_DIRECTORY);
      return false;
    } else {
      return isValidationReady(tree, rootDirectory) && testDirectoryChange(new TestDirectoryChangeEvent(testOutputDirectory));
    }

  }

  /**
   * Returns true if the file itself, or any file at any depth under a directory, has the extension
   * "class".
   */
  private boolean isCompiled(final File source) {
    boolean compiled = false;

    if (source == null) {
      return false;
    } else if (source.isDirectory()) {
      for (File file : source.listFiles()) {
        // Once compiled is true, || skips the recursive call, so the remaining entries are not
        // searched.
        compiled = compiled || isCompiled(file);
      }
      return compiled;
    } else {
      // The comparison is case-sensitive, so "Foo.CLASS" does not count, and a file with no
      // extension gives null and false.
      return FileUtil.getFileNameExtension(source) != null && FileUtil.getFileNameExtension(source).equals("class");
    }
  }

}
