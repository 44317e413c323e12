# Builds the stand-ins and the app resources into target/app (the app's resources dir), then
# tests or starts the program.
APP := $(CURDIR)/target/app

app:
	$(MAKE) -s -C stubs/incycore OUT=$(APP)/bin
	$(MAKE) -s -C stubs/xray OUT=$(APP)/bin
	mkdir -p $(APP) && cp -r src/main/app/. $(APP)/

test: app
	mvn -B test

run: app
	mvn -B -q package -DskipTests
	java -Dcompose.application.resources.dir=$(APP) -jar target/incy.jar $(ARGS)

.PHONY: app test run
