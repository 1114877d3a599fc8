/*
 * Starts the JavaFX application by loading the MainGUI.fxml layout from the classpath and taking
 * its controller. It then shows the layout in a new application-modal stage rather than in the
 * primary stage JavaFX supplies. When JavaFX shuts down, stop hands control back to the controller
 * to save the user's information.
 */
package controller;

import com.google.common.util.concurrent.Service;

import gui.fx.generation.MainController;

import java.io.IOException;
import java.util.List;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class Launcher extends Application {

	private MainController mainController;

	public static void main(String[] args) throws IOException {
		launch(args);
		// The handler's pool threads and its Swing frame would keep the program alive
		System.exit(0);
	}

	private static List<Service> getExampleServices() {
		return null;
	}

	@Override
	public void start(Stage primaryStage) throws Exception {
		FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource("MainGUI.fxml"));
		Parent mainRoot = loader.load();
		// The controller exists only after load() has run, so this must follow the load call.
		mainController = loader.getController();
		
		Stage stage = new Stage();
		mainController.setStage(stage);
		stage.setTitle("Java Specification Test Generator");
		stage.setMinWidth(550);
		stage.setMinHeight(650);
		stage.setScene(new Scene(mainRoot, 550, 650));
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.show();
	}
	
	@Override
	public void stop() {
		// Relies on start having set mainController, so it assumes start completed.
		mainController.saveUserInformation();
	}
}
