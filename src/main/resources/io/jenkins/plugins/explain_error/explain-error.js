// Asks the run shown on this page to explain its error, and shows the answer. A file of its own, since Jenkins'
// content security policy forbids inline scripts.
document.addEventListener("click", function (event) {
  if (event.target.id !== "explain-error-button") {
    return;
  }
  var result = document.getElementById("explain-error-result");
  var head = document.head.dataset;
  var headers = {};
  if (head.crumbHeader) {
    headers[head.crumbHeader] = head.crumbValue;
  }
  // The console and stages pages (and their sub-paths) stand right under the run's URL.
  var runUrl = location.pathname.replace(/\/(console|stages|pipeline-overview)(\/.*)?$/, "/");
  result.textContent = "Explaining...";
  fetch(runUrl + "explain-error/explain", { method: "POST", headers: headers })
    .then(function (response) {
      return response.text();
    })
    .then(function (text) {
      result.textContent = text;
    })
    .catch(function (error) {
      result.textContent = "Jenkins could not be reached: " + error;
    });
});
